// Stand-in for the future's waiter entry in the atomic-helper callbacks BookApi declares; used as a type only.
package app.futures;

public final class Waiter {
}

// Stand-in for the future's listener entry in the atomic-helper callbacks BookApi declares; used as a type only.
package app.futures;

public final class Listener {
}

// Stand-in for the future type in the atomic-helper callbacks BookApi declares; used as a type only.
package app.futures;

public final class AbstractFuture {
}

// Stand-in for the future type in the atomic-helper callbacks BookApi declares; used as a type only.
package b;

public final class h_2 {
}

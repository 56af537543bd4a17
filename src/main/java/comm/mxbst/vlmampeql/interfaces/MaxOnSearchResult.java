/*
 * Two callbacks with no arguments, one for a search that found results and one for a search that
 * found none.
 */
package comm.mxbst.vlmampeql.interfaces;

public interface MaxOnSearchResult {
    void ResultFound();

    void noResultFound();
}

/*
 * List adapter that supplies one PdfPageView per page of the reader's PDF, using the position as
 * both item and id. Each view it binds gets a cached bitmap if one exists and a row height from
 * the reader's estimate, so the list can lay out every page before it is rendered.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cydenor.books.ReaderActivity;

public final class PageAdapter extends BaseAdapter {
    public final ReaderActivity reader;

    public PageAdapter(ReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public final int getCount() {
        return reader.pageCount;
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ReaderActivity reader = this.reader;
        // A recycled PdfPageView is reused and only its fields are reset; any other view type is
        // replaced.
        PdfPageView pageView = convertView instanceof PdfPageView
                ? (PdfPageView) convertView : new PdfPageView(reader);
        pageView.pageIndex = position;
        // The lookup tries the bitmap at the current render width first, then the one cached at
        // targetWidth.
        pageView.cacheKey = ReaderActivity.cacheKey(position, reader.renderWidth());
        pageView.bitmap = reader.pageCache.get(pageView.cacheKey);
        if (pageView.bitmap == null) {
            // Fall back to the bitmap cached at the target width.
            String fitted = ReaderActivity.cacheKey(position, reader.targetWidth);
            pageView.cacheKey = fitted;
            pageView.bitmap = reader.pageCache.get(fitted);
        }
        // An empty cacheKey marks that no bitmap was found for this page.
        if (pageView.bitmap == null) pageView.cacheKey = "";
        // Page numbers are one-based for accessibility; position 0 of 12 reads "PDF page 1 of 12".
        pageView.setContentDescription("PDF page " + (position + 1) + " of " + reader.pageCount);
        pageView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, reader.estimatedPageHeight(position)));
        return pageView;
    }

    // Rows are not clickable.
    @Override
    public final boolean areAllItemsEnabled() { return false; }

    @Override
    public final boolean isEnabled(int position) { return false; }

    /**
     * Ids equal positions, so they stay stable for the same page.
     */
    @Override
    public final boolean hasStableIds() { return true; }
}

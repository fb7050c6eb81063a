/*
 * Runs on the main thread once the PDF is open. It attaches a new PageAdapter and scrolls to the
 * current page, shifted by a fraction of that page's height. It then updates the page indicator
 * and posts a prefetch.
 */
package app.ui;

import com.cydenor.books.ReaderActivity;

public final class ReaderLayoutTask implements Runnable{public final ReaderActivity reader;public final float scale;public ReaderLayoutTask(ReaderActivity reader,float scale){this.reader=reader;this.scale=scale;}
    /**
     * A reader destroyed while the PDF was opening gets no adapter.
     */
    @Override public final void run(){ReaderActivity reader=this.reader;float scale=this.scale;if(reader.destroyed)return;
    reader.pageAdapter=new PageAdapter(reader);reader.pageList.setAdapter(reader.pageAdapter);
    // The scale is clamped to between 0 and 0.99 of the estimated page height. With scale 0.5 and
    // a 1000 px page, the offset is -500, so half the page sits above the top.
    int offset=-Math.round(Math.max(0f,Math.min(.99f,scale))*reader.estimatedPageHeight(reader.currentPage));
    // The indicator is one-based, for example "1 / 10 ▾" for index 0. The prefetch is posted so it
    // runs after the list has laid out.
    reader.pageList.setSelectionFromTop(reader.currentPage,offset);reader.pageIndicator.setText((reader.currentPage+1)+" / "+reader.pageCount+" ▾");reader.pageList.post(new ReaderTask(reader,8));}}

/*
 * Opens the book's downloaded PDF under the reader's render lock and records its page count and
 * page aspect ratios. It also clamps the requested start page. On success it posts a
 * ReaderLayoutTask carrying the zoom value to the main handler. Any exception or OutOfMemoryError
 * is logged and turned into ReaderTask kind 5, which shows the "Cannot open PDF" dialog. No views
 * are touched here; the only work for the main thread goes through mainHandler.
 */
package app.ui;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cydenor.books.ReaderActivity;

import java.io.File;
import java.io.IOException;

public final class PdfOpenTask implements Runnable{public final ReaderActivity reader;public final int pageIndex;public final float zoom;public PdfOpenTask(ReaderActivity reader,int pageIndex,float zoom){this.reader=reader;this.pageIndex=pageIndex;this.zoom=zoom;}
    /**
     * Holding renderLock keeps this from overlapping page rendering or the close in ReaderTask
     * kind 2. The destroyed check stops a reader that was torn down from reopening the file.
     */
    @Override public final void run(){ReaderActivity reader=this.reader;int pageIndex=this.pageIndex;float zoom=this.zoom;try{synchronized(reader.renderLock){
        if(reader.destroyed)return;
        reader.pdfDescriptor=ParcelFileDescriptor.open(new File(reader.bookRecord.path),ParcelFileDescriptor.MODE_READ_ONLY);
        reader.pdfRenderer=new PdfRenderer(reader.pdfDescriptor);reader.pageCount=reader.pdfRenderer.getPageCount();
        // A zero-page file is treated as a failure so it reaches the error dialog. The ratio array
        // has one slot per page, and slots not filled below stay 0.
        if(reader.pageCount<1)throw new IOException("Empty PDF");reader.pageAspectRatios=new float[reader.pageCount];
        // The ratio is height divided by width; a 595×842 page gives about 1.415. Page 0's ratio
        // also becomes the default for pages not yet measured.
        try(PdfRenderer.Page first=reader.pdfRenderer.openPage(0)){reader.defaultPageRatio=(float)first.getHeight()/(float)first.getWidth();reader.pageAspectRatios[0]=reader.defaultPageRatio;}
        // Clamps to the valid range: with 10 pages, a request for 12 becomes 9 and a request for
        // -3 becomes 0.
        reader.currentPage=Math.max(0,Math.min(reader.pageCount-1,pageIndex));
        // Page 0 was already measured above, so only a later start page needs its own measurement.
        if(reader.currentPage>0)try(PdfRenderer.Page current=reader.pdfRenderer.openPage(reader.currentPage)){reader.pageAspectRatios[reader.currentPage]=(float)current.getHeight()/(float)current.getWidth();}
    }reader.mainHandler.post(new ReaderLayoutTask(reader,zoom));}catch(Exception | OutOfMemoryError error){Log.e("SampleReader","Could not open downloaded PDF",error);reader.mainHandler.post(new ReaderTask(reader,5));}}}

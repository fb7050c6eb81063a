/*
 * Runs one reader action chosen by kind: saving, prefetching, closing the PDF, toasts and the
 * error dialog, background page rendering, zoom, page navigation and the save-a-copy picker.
 * Several kinds are posted from the render thread or the open task so their UI work happens
 * through the reader's handler.
 */
package app.ui;

import android.content.Intent;

import com.cydenor.books.DownloadService;
import com.cydenor.books.ReaderActivity;

public final class ReaderTask implements Runnable{public final int kind;public final ReaderActivity reader;public ReaderTask(ReaderActivity reader,int kind){this.kind=kind;this.reader=reader;}
    @Override public final void run(){
        int kind=this.kind;
        ReaderActivity reader=this.reader;
        {
            switch(kind){
            case 0:
                // Clears saveScheduled first, so a later change can schedule another run.
                reader.saveScheduled=false;reader.prefetchPages();return;
            case 1:
                reader.savePosition();return;
            case 2:
                // Closes under renderLock so no render or open is using the renderer or descriptor
                // while they close. Close errors are ignored.
                synchronized(reader.renderLock){
                    try{if(reader.pdfRenderer!=null)reader.pdfRenderer.close();if(reader.pdfDescriptor!=null)reader.pdfDescriptor.close();}catch(Exception ignored){}
                    reader.pdfRenderer=null;
                }
                return;
            case 3:
                if(!reader.destroyed)android.widget.Toast.makeText(reader,"PDF copy saved.",android.widget.Toast.LENGTH_LONG).show();return;
            case 4:
                if(!reader.destroyed)android.widget.Toast.makeText(reader,"Could not save a copy.",android.widget.Toast.LENGTH_LONG).show();return;
            case 5:
                // The dialog cannot be cancelled, so the user must press Close, which is handled
                // by DialogClickListener kind 2.
                if(!reader.destroyed)new android.app.AlertDialog.Builder(reader).setTitle("Cannot open PDF").setMessage("The PDF may be damaged, encrypted or unsupported. Your downloaded file is kept.").setPositiveButton("Close",new DialogClickListener(reader,2)).setCancelable(false).show();
                return;
            case 6:
                // Render queued pages until no newer request replaces the current one.
                try{
                    // Takes the newest request and renders its pages in order. It restarts as soon
                    // as a newer request replaces it. Cached bitmaps skip rendering. A page that
                    // fails to render is marked in renderedKeys, and a kind 7 redraw is posted so
                    // its placeholder updates.
                    for(;;){if(reader.destroyed)return;PageOffsets request=reader.pendingRequest.getAndSet(null);if(request==null)return;for(int i=0;i<request.count&&!reader.destroyed&&reader.pendingRequest.get()==null;i++){int p=request.starts[i];String key=ReaderActivity.cacheKey(p,request.ends[i]);android.graphics.Bitmap bitmap=reader.pageCache.get(key);if(bitmap==null)bitmap=reader.renderPage(p,request.ends[i]);if(bitmap!=null){reader.pageCache.put(key,bitmap);reader.mainHandler.post(new UiDispatchTask(reader,p,key,bitmap));}else if(!reader.destroyed){reader.renderedKeys.put(p,Boolean.TRUE);reader.mainHandler.post(new ReaderTask(reader,7));}}}
                }finally{reader.renderScheduled.set(false);if(!reader.destroyed&&reader.pendingRequest.get()!=null)reader.scheduleRender();}
            case 7:
                if(!reader.destroyed)reader.invalidateVisibleChildren();return;
            case 8:
                reader.prefetchPages();return;
            case 9:
                reader.finish();
                return;
            case 10:
                // Zooms out by a factor of 1.30 around the list's vertical centre; kind 11 zooms
                // in by the same factor, so one step each way returns to the same scale.
                reader.setZoom(reader.zoomScale/1.30f,reader.pageList.getHeight()/2f);
                return;
            case 11:
                reader.setZoom(reader.zoomScale*1.30f,reader.pageList.getHeight()/2f);
                return;
            case 12:
                // Opens the system picker to create a PDF named after the book. Request code 91
                // identifies the result when it returns to the reader.
                Intent sourceIntent=new Intent(Intent.ACTION_CREATE_DOCUMENT);sourceIntent.addCategory(Intent.CATEGORY_OPENABLE);sourceIntent.setType("application/pdf");sourceIntent.putExtra(Intent.EXTRA_TITLE,DownloadService.buildFileName(reader.bookRecord.title,reader.bookRecord.id));reader.startActivityForResult(sourceIntent,91);return;
            case 13:
                // Kind 13 goes back one page; every kind not listed goes forward one. goToPage
                // receives the unclamped index.
                reader.goToPage(reader.currentPage-1);return;
            default:
                reader.goToPage(reader.currentPage+1);return;
        }
        }
    }}

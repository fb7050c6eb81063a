/*
 * Shows a PDF book as a vertically scrolling list of rendered page bitmaps, with zoom, page jumps
 * and a saved reading position. onCreate looks up the book record from the intent's "task" extra
 * and builds the bars and list. It then queues opening the PDF on the single render thread,
 * passing the page and offset to restore. prefetchPages leaves the latest page request in
 * pendingRequest, and scheduleRender keeps at most one render task queued. renderPage holds
 * renderLock while it uses the PdfRenderer. The position is saved to the "reader" preferences
 * through the delayed scheduleSave and in onPause, and onDestroy stops all background work.
 */
package com.cydenor.books;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.FileImportTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.ui.BookDatabase;
import app.ui.BitmapCache;
import app.ui.ClickActionListener;
import app.ui.ActionClickListener;
import app.ui.DownloadRecord;
import app.ui.EdgeToEdge;
import app.ui.InsetsPaddingListener;
import app.ui.PageAdapter;
import app.ui.PageOffsets;
import app.ui.PdfOpenTask;
import app.ui.PdfPageView;
import app.ui.ReaderLayoutListener;
import app.ui.ReaderListView;
import app.ui.ReaderScrollListener;
import app.ui.ReaderTask;

public class ReaderActivity extends Activity {
 public PdfRenderer pdfRenderer;public ParcelFileDescriptor pdfDescriptor;public PageAdapter pageAdapter;
 /**
  * renderLock serialises every PdfRenderer page access in renderPage. Because the executor has one
  * thread, the open task and later render tasks run strictly in the order they were submitted.
  */
 public final Object renderLock=new Object();public final ExecutorService renderExecutor=Executors.newSingleThreadExecutor();
 /**
  * pendingRequest holds only the newest prefetch request: each prefetchPages call replaces it or
  * sets it to null, and onDestroy clears it.
  */
 public final Handler mainHandler=new Handler(Looper.getMainLooper());public final AtomicReference<PageOffsets> pendingRequest=new AtomicReference<>();
 /**
  * renderScheduled is true while a render task is queued. destroyed is volatile because the render
  * thread reads it.
  */
 public final AtomicBoolean renderScheduled=new AtomicBoolean();public volatile boolean destroyed;
 /**
  * renderedKeys is keyed by page number. goToPage removes a page from it and a zoom change clears
  * it, so prefetchPages considers those pages again.
  */
 public BitmapCache pageCache;public final ConcurrentHashMap renderedKeys=new ConcurrentHashMap<>();
 public DownloadRecord bookRecord;public ReaderListView pageList;public TextView pageIndicator;public BookDatabase bookStore;
 /**
  * pageAspectRatios holds height over width per page and is filled as pages render. A zero or
  * missing entry makes estimatedPageHeight fall back to defaultPageRatio.
  */
 public int pageCount;public float[] pageAspectRatios;public int currentPage;public int targetWidth;public int viewWidth;public boolean saveScheduled;public float defaultPageRatio=1.4142f;
 /**
  * zoomScale stays within 1 to 3. scrollPivot is kept within plus or minus
  * (zoomScale-1)*viewWidth/2, for example ±500 px at zoom 2 with viewWidth 1000.
  */
 public float zoomScale=1f;public float scrollPivot;
 /**
  * Gives the key used for cache lookups and for comparing against a view's cacheKey: page 3 at
  * width 900 gives "3:900".
  */
 public static String cacheKey(int page,int width){return page+":"+width;}
 /**
  * Multiplies by 1.6 only once zoom reaches 1.6, then clamps to 320..1600. For example,
  * targetWidth 900 gives 900 at zoom 1.5, 1440 at zoom 2, and a width of 1400 at zoom 2 is capped
  * at 1600.
  */
 public final int renderWidth(){return Math.max(320,Math.min(1600,(int)(targetWidth*(zoomScale>=1.6f?1.6f:1f))));}
 /* Zooms around pivotY, keeping the same point of the page under it. */
 public final void setZoom(float requested,float pivotY){if(pageAdapter==null||pageList.getChildCount()==0)return;float next=Math.max(1f,Math.min(3f,requested));if(Math.abs(next-zoomScale)<0.01f)return;int pivotPage=pageList.getFirstVisiblePosition();float pivotFraction=0f;for(int i=0;i<pageList.getChildCount();i++){View child=pageList.getChildAt(i);if(child.getBottom()>pivotY){pivotPage+=i;pivotFraction=(pivotY-child.getTop())/(float)Math.max(1,child.getHeight());break;}}zoomScale=next;renderedKeys.clear();float overflow=(zoomScale-1f)*viewWidth/2f;scrollPivot=Math.max(-overflow,Math.min(overflow,scrollPivot));pageAdapter.notifyDataSetChanged();pageList.setSelectionFromTop(pivotPage,Math.round(pivotY-pivotFraction*estimatedPageHeight(pivotPage)));scheduleSave();}
 /**
  * scheduleSave posts this same refreshTask instance, so at most one save is pending on the
  * handler.
  */
 public final ReaderTask refreshTask=new ReaderTask(this,0);public final ReaderTask scrollTask=new ReaderTask(this,1);
 @Override public final void onCreate(Bundle saved){
  // Without a matching record the activity finishes before any view or executor work starts.
  super.onCreate(saved);bookStore=new BookDatabase(this);bookRecord=bookStore.getTask(getIntent().getStringExtra("task"));if(bookRecord==null){finish();return;}
  // The cache gets a seventh of the maximum heap, clamped to between 4 MiB and 24 MiB. A 256 MiB
  // heap gives 24 MiB, and a 16 MiB heap gives 4 MiB.
  long heap=Runtime.getRuntime().maxMemory();pageCache=new BitmapCache((int)Math.max(4194304,Math.min(24*1024*1024,heap/7)),1);
  // The 16 dp subtracted matches the list's 8 dp side padding. Render width is 900 below a 160 MiB
  // heap and 1400 otherwise, never wider than viewWidth.
  viewWidth=Math.max(1,getResources().getDisplayMetrics().widthPixels-dpToPx(16));targetWidth=Math.min(viewWidth,heap<167772160L?900:1400);
  getWindow().setStatusBarColor(0xffdcfce8);getWindow().setNavigationBarColor(0xffdcfce8);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xffe8ece9);root.setFitsSystemWindows(true);
  // On API 35 and above, insets are applied as padding by the listener. Below that,
  // fitsSystemWindows on root handles them.
  if(Build.VERSION.SDK_INT>=35){EdgeToEdge.enableEdgeToEdge(getWindow());root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(3));}setContentView(root);
  LinearLayout topBar=new LinearLayout(this);topBar.setGravity(Gravity.CENTER_VERTICAL);topBar.setPadding(dpToPx(4),dpToPx(4),dpToPx(4),dpToPx(4));topBar.setBackgroundColor(0xffdcfce8);
  // If the asset font cannot be loaded, the title keeps the default typeface.
  topBar.addView(makeButton("‹","Close reader",new ReaderTask(this,9)),new LinearLayout.LayoutParams(dpToPx(48),dpToPx(48)));TextView title=new TextView(this);title.setText(bookRecord.title);title.setTextColor(0xff203326);title.setTextSize(14);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setIncludeFontPadding(true);try{title.setTypeface(Typeface.createFromAsset(getAssets(),"urdu.ttf"));}catch(Exception ignored){}topBar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
  topBar.addView(makeButton("−","Zoom out",new ReaderTask(this,10)),new LinearLayout.LayoutParams(dpToPx(43),dpToPx(48)));topBar.addView(makeButton("+","Zoom in",new ReaderTask(this,11)),new LinearLayout.LayoutParams(dpToPx(43),dpToPx(48)));topBar.addView(makeButton("Save","Save PDF copy",new ReaderTask(this,12)),new LinearLayout.LayoutParams(dpToPx(66),dpToPx(48)));root.addView(topBar);
  // A zero height with weight 1 lets the list fill all space between the top bar and the hint and
  // bottom bar.
  pageList=new ReaderListView(this);pageList.setBackgroundColor(0xffe8ece9);pageList.setPadding(dpToPx(8),0,dpToPx(8),0);pageList.setClipToPadding(false);pageList.setDivider(null);pageList.setDividerHeight(0);pageList.setCacheColorHint(Color.TRANSPARENT);pageList.setScrollingCacheEnabled(false);pageList.setVerticalScrollBarEnabled(true);pageList.setFastScrollEnabled(true);root.addView(pageList,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
  TextView hint=new TextView(this);hint.setText("Scroll through pages · pinch or double-tap to zoom");hint.setTextColor(0xff607065);hint.setTextSize(10);hint.setGravity(Gravity.CENTER);hint.setPadding(0,dpToPx(5),0,dpToPx(5));root.addView(hint);
  LinearLayout bottomBar=new LinearLayout(this);bottomBar.setGravity(Gravity.CENTER_VERTICAL);bottomBar.setBackgroundColor(0xffdcfce8);
  Button previous=makeButton("‹ Previous","Previous page",new ReaderTask(this,13));bottomBar.addView(previous,new LinearLayout.LayoutParams(0,dpToPx(50),1f));
  // Shows "Opening PDF…" until goToPage writes the 1-based "n / total" text.
  pageIndicator=new TextView(this);pageIndicator.setText("Opening PDF…");pageIndicator.setGravity(Gravity.CENTER);pageIndicator.setTextSize(14);pageIndicator.setTextColor(0xff183522);pageIndicator.setContentDescription("Page number. Tap to go to a page.");pageIndicator.setOnClickListener(new ClickActionListener(this,4));bottomBar.addView(pageIndicator,new LinearLayout.LayoutParams(0,dpToPx(50),1f));
  Button next=makeButton("Next ›","Next page",new ReaderTask(this,14));bottomBar.addView(next,new LinearLayout.LayoutParams(0,dpToPx(50),1f));root.addView(bottomBar);
  pageList.addOnLayoutChangeListener(new ReaderLayoutListener(this));pageList.setOnScrollListener(new ReaderScrollListener(this));
  // Saved instance state that holds a page takes priority over preferences. Both fall back to
  // page 0 and offset 0 when nothing is stored.
  int restoredPage=saved!=null&&saved.containsKey("page")?saved.getInt("page",0):getSharedPreferences("reader",MODE_PRIVATE).getInt(bookRecord.id,0);float restoredOffset=saved!=null&&saved.containsKey("page")?saved.getFloat("offset",0f):getSharedPreferences("reader",MODE_PRIVATE).getFloat(bookRecord.id+":offset",0f);
  // Opening runs on the render thread, so any render task queued afterwards runs only after the
  // open has finished.
  renderExecutor.execute(new PdfOpenTask(this,restoredPage,restoredOffset));
 }
 /**
  * Minimum widths are zeroed so the short labels fit the fixed 43–66 dp widths the callers give.
  */
 public final Button makeButton(String label,String accessibilityLabel,Runnable action){Button b=new Button(this);b.setText(label);b.setTextSize(12);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(dpToPx(2),0,dpToPx(2),0);b.setContentDescription(accessibilityLabel);b.setOnClickListener(new ActionClickListener(action,5));return b;}
 /**
  * Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5, which is 8.
  */
 public final int dpToPx(float value){return(int)(value*getResources().getDisplayMetrics().density+0.5f);}
 /**
  * compareAndSet lets only the caller that flips the flag from false submit a task. If the
  * executor has been shut down, the flag is reset so it is not stuck at true.
  */
 public final void scheduleRender(){if(destroyed||!renderScheduled.compareAndSet(false,true))return;try{renderExecutor.execute(new ReaderTask(this,6));}catch(RejectedExecutionException ignored){renderScheduled.set(false);}}
 /**
  * Ignored before the adapter exists or when out of range. Removing the page from renderedKeys
  * makes prefetchPages fetch it again.
  */
 public final void goToPage(int page){if(pageAdapter==null||page<0||page>=pageCount)return;renderedKeys.remove(page);currentPage=page;pageList.setSelectionFromTop(page,0);pageIndicator.setText((page+1)+" / "+pageCount+" "+"▾");scheduleSave();}
 public final void invalidateVisibleChildren(){for(int i=0;i<pageList.getChildCount();i++)pageList.getChildAt(i).invalidate();}
 /**
  * scrollFraction is how much of the first visible child is scrolled above the top, clamped to
  * 0..0.99: a top of -300 on a 1200 px child gives 0.25. estimatedPageHeight is
  * ratio*viewWidth*zoom, capped at 60000 and at least 50 dp, plus 10 dp. viewWidth 1000 at zoom 1
  * with the default ratio gives 1414 plus 10 dp.
  */
 public final float scrollFraction(){View first=pageList==null?null:pageList.getChildAt(0);if(first==null)return 0f;return Math.max(0f,Math.min(0.99f,-first.getTop()/(float)Math.max(1,first.getHeight())));}public final int estimatedPageHeight(int page){int base=dpToPx(50);float ratio=pageAspectRatios!=null&&page>=0&&page<pageAspectRatios.length&&pageAspectRatios[page]>0f?pageAspectRatios[page]:defaultPageRatio;return Math.max(base,(int)Math.min(60000f,ratio*viewWidth*zoomScale))+dpToPx(10);}
 /**
  * Returns null after destroy or before a renderer exists. If opening the page or allocating the
  * bitmap throws, the whole page cache is evicted and null is returned.
  */
 public final Bitmap renderPage(int page,int width){synchronized(renderLock){if(destroyed||pdfRenderer==null)return null;try(PdfRenderer.Page rendered=pdfRenderer.openPage(page)){
  // Every render records the page's true ratio, so later height estimates for that page are exact.
  // A 600×800 page at width 900 gets a ratio of 1.333 and a height of 1200.
  pageAspectRatios[page]=(float)rendered.getHeight()/rendered.getWidth();int finalWidth=width;int height=Math.max(1,(int)(pageAspectRatios[page]*width));
  /* Caps the bitmap height at 2400px and narrows the width to keep the page's proportions. */
  if(height>2400){finalWidth=Math.max(1,(int)(2400f/height*width));height=2400;}
  // The white fill is what shows under any part of the page that render leaves undrawn.
  Bitmap bitmap=Bitmap.createBitmap(finalWidth,height,Bitmap.Config.ARGB_8888);bitmap.eraseColor(Color.WHITE);
  // On a render failure the fresh bitmap is recycled and null is returned, so no partial page is
  // handed on.
  try{rendered.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);return bitmap;}catch(Exception|OutOfMemoryError error){bitmap.recycle();return null;}
 }catch(Exception|OutOfMemoryError error){pageCache.evictAll();return null;}}}
 /* Queues visible pages at the zoomed width, plus the next and previous page at the base width. */
 public final void prefetchPages(){if(destroyed||pageAdapter==null||pageCount==0||pageList.getChildCount()==0)return;int first=pageList.getFirstVisiblePosition();int last=pageList.getLastVisiblePosition();int visibleCount=Math.max(0,Math.min(pageCount-1,last)-first+1);int[] pages=new int[visibleCount+2];int[] widths=new int[pages.length];int count=0;int requestedWidth=renderWidth();for(int page=first;page<=Math.min(pageCount-1,last);page++){PdfPageView view=(PdfPageView)pageList.getChildAt(page-first);if(renderedKeys.containsKey(page)||view!=null&&cacheKey(page,requestedWidth).equals(view.cacheKey))continue;pages[count]=page;widths[count]=requestedWidth;count++;}if(last+1<pageCount&&!renderedKeys.containsKey(last+1)&&pageCache.get(cacheKey(last+1,targetWidth))==null){pages[count]=last+1;widths[count++]=targetWidth;}if(first>0&&!renderedKeys.containsKey(first-1)&&pageCache.get(cacheKey(first-1,targetWidth))==null){pages[count]=first-1;widths[count++]=targetWidth;}if(count==0){pendingRequest.set(null);return;}pendingRequest.set(new PageOffsets(pages,widths,count));scheduleRender();}
 /**
  * Skipped until a PDF is loaded, so a pause during opening does not overwrite the stored position
  * with page 0.
  */
 public final void savePosition(){if(bookRecord==null||pageCount==0||pageAdapter==null)return;getSharedPreferences("reader",MODE_PRIVATE).edit().putInt(bookRecord.id,currentPage).putFloat(bookRecord.id+":offset",scrollFraction()).apply();}
 /**
  * While saveScheduled is true, further calls are dropped, so a burst of page changes leads to one
  * save 45 ms after the first.
  */
 public final void scheduleSave(){if(saveScheduled||destroyed)return;saveScheduled=true;mainHandler.postDelayed(refreshTask,45);}
 /**
  * Only request code 91 with a result URI starts FileImportTask, on its own thread.
  */
 @Override public final void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==91&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null)new Thread(new FileImportTask(this,data.getData(),7)).start();}
 @Override public final void onPause(){savePosition();super.onPause();}
 /**
  * Once the page count is known, writes the same page and fraction values that onCreate reads back
  * under the "page" and "offset" keys.
  */
 @Override public final void onSaveInstanceState(Bundle state){if(pageCount>0){state.putInt("page",currentPage);state.putFloat("offset",scrollFraction());}super.onSaveInstanceState(state);}
 /**
  * destroyed is set first so running tasks and scheduleRender stop. Removing handler callbacks
  * drops any pending save. The cleanup ReaderTask runs on a new thread because renderExecutor is
  * already shut down.
  */
 @Override public final void onDestroy(){destroyed=true;pendingRequest.set(null);mainHandler.removeCallbacksAndMessages(null);renderExecutor.shutdownNow();if(pageCache!=null)pageCache.evictAll();new Thread(new ReaderTask(this,2)).start();if(bookStore!=null)bookStore.close();super.onDestroy();}}

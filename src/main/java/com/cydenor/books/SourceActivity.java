/*
 * Lets the user search a source book index or open one book's table of contents, with headings
 * listed by their printed page. checkAvailability opens the TOC when the intent carries a positive
 * "book_id" and otherwise runs an initial search. requestAi allows one request at a time: it sets
 * requestInFlight, disables the buttons and runs the job on the executor tagged with the current
 * generation. requestSource performs the actual HTTPS lookup against the configured backend and
 * returns the parsed JSON.
 */
package com.cydenor.books;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import callbacks.ErrorHandler;

import app.net.SourceResultHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.ui.JsonRequest;
import app.ui.JsonCallback;
import app.ui.AuthorSession;
import app.ui.BookPageRequest;
import app.ui.ClickActionListener;
import app.ui.ContextUpdater;
import app.ui.EdgeToEdge;
import app.ui.InsetsPaddingListener;
import app.ui.RetryClickListener;
import app.ui.SourceActionTask;
import app.ui.UiDispatchTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceActivity extends AiActivity {
 /**
  * nextOffset starts at 1 and is passed by searchIndex as the page offset for each search.
  */
 public TextView loadMore;public int nextOffset=1;public String searchQuery="";
 @Override public final void checkAvailability(){long bookId=getIntent().getLongExtra("book_id",0);if(bookId>0)loadToc(bookId);else searchIndex(false);}
 @Override public final void buildUi(){rootLayout=column();rootLayout.setFitsSystemWindows(true);rootLayout.setBackgroundColor(0xffF3F7F4);if(Build.VERSION.SDK_INT>=35){EdgeToEdge.enableEdgeToEdge(getWindow());rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(4));}TextView top=makeText(23,0xff263F34,"\u2039  Sources & Fehrist");top.setPadding(dp(18),dp(15),dp(18),dp(15));top.setBackgroundColor(0xffDDF5E7);top.setOnClickListener(new ClickActionListener(this,5));rootLayout.addView(top);progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progressBar.setIndeterminate(true);progressBar.setVisibility(View.GONE);rootLayout.addView(progressBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(3)));
 scrollView=new ScrollView(this);scrollContent=column();scrollContent.setPadding(dp(18),dp(18),dp(18),dp(30));scrollView.addView(scrollContent);rootLayout.addView(scrollView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
 scrollContent.addView(makeText(18,0xff263F34,"Kitab-o-Sunnat · owner-reviewed pilot"));TextView scope=makeText(13,0xff7B6335,"Fehrist ke mutabiq — source-listed printed pages only. No PDF passage verification, OCR or PDF-page mapping. Selected pilot headings are partial; some TOCs are unreadable. This local search does NOT send your question to Google.");scope.setPadding(0,dp(12),0,dp(12));scrollContent.addView(scope);
 // Queries are capped at 120 characters. Save is disabled so the field is not restored after
 // recreation.
 questionInput=new EditText(this);questionInput.setHint("Book, author or topic\u2026");questionInput.setSingleLine(true);questionInput.setTypeface(urduTypeface);questionInput.setTextSize(17);questionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});questionInput.setSaveEnabled(false);questionInput.setContentDescription("Search source books and headings");scrollContent.addView(questionInput);sendButton=addActionButton("Search books & headings",new SourceActionTask(this,0));statusText=makeText(12,0xff6F8175,"Opening approved source index\u2026");scrollContent.addView(statusText);messageList=column();scrollContent.addView(messageList);loadMore=addActionButton("Load more books",new SourceActionTask(this,1));loadMore.setVisibility(View.GONE);addActionButton("Back to main library",new SourceActionTask(this,2));setContentView(rootLayout);}
 public final void loadToc(long bookId){if(requestInFlight)return;loadMore.setVisibility(View.GONE);statusText.setText("Opening source TOC\u2026");requestAi(new ContextUpdater(this,bookId),new ErrorHandler(4,this));}
 /**
  * The offset is captured before the request so the job uses the value current at the time of the
  * call.
  */
 public final void searchIndex(boolean append){if(requestInFlight)return;final int offset=nextOffset;statusText.setText("Searching approved source index\u2026");requestAi(new BookPageRequest(this,offset,append),new SourceResultHandler(this,append));}
/**
 * The generation is captured at dispatch so the result can be matched to the state that started
 * it.
 */
@Override public final void requestAi(JsonRequest job,JsonCallback result){if(requestInFlight)return;requestInFlight=true;sendButton.setEnabled(false);loadMore.setEnabled(false);progressBar.setVisibility(View.VISIBLE);int expected=generation;executor.execute(new UiDispatchTask(this,job,expected,result,3));}
 /* Shows up to 100 headings from start; a trailing link shows the next batch. */
 public final void appendHeadings(final JSONArray headings,int start){int end=headings==null?0:Math.min(start+100,headings.length());for(int i=start;i<end;i++){JSONObject item=headings.optJSONObject(i);if(item!=null)addMessage(item.isNull("printed_page")?"Printed page not given":"Source-listed printed page "+item.optString("printed_page"),item.optString("heading"));}if(headings!=null&&end<headings.length()){TextView more=makeText(15,0xff008C70,"Show next 100 headings \u2192");more.setPadding(0,dp(16),0,dp(16));messageList.addView(more);more.setOnClickListener(new RetryClickListener(this,more,headings,end));}}
 /**
  * The backend comes from settings and a trailing slash is added if missing. Only https URLs
  * without user info are accepted. Redirects are not followed; a 3xx response becomes an
  * IOException. Bodies of 400 or above are read from the error stream, and at most 4 MiB is read.
  * A body that is not JSON raises an IOException. Any non-200 status raises one carrying the
  * response's "error" text, or a default message.
  */
 public final JSONObject requestSource(String action,String extra) throws IOException{SharedPreferences s=getSharedPreferences("settings",MODE_PRIVATE);String backend=s.getString("backend","https://backend.example/");if(!backend.endsWith("/"))backend=backend+"/";URL url=new URL(backend+"source-api.php?action="+action+extra);if(!"https".equals(url.getProtocol())||url.getUserInfo()!=null)throw new IOException("Source lookup requires an HTTPS backend.");HttpURLConnection connection=(HttpURLConnection)url.openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(6000);connection.setReadTimeout(16000);try{int code=connection.getResponseCode();if(code>=300&&code<400)throw new IOException("Source backend redirected. Check its configured folder.");String raw=AuthorSession.readLimited(code>=400?connection.getErrorStream():connection.getInputStream(),4*1024*1024);JSONObject response;try{response=new JSONObject(raw);}catch(JSONException e){throw new IOException("Upload the v1.5.0 backend to enable Sources & Fehrist.");}if(code!=200)throw new IOException(response.optString("error","Source index unavailable."));return response;}finally{connection.disconnect();}}
}

/*
 * Delivers the result of a background request to one of three screens, chosen by kind:
 * AccountActivity, AiActivity, or SourceActivity for any other kind. Each branch clears the
 * screen's in-flight flag and drops results from requests that are stale or whose screen is
 * closing. It then hides the progress bar and shows the error, or passes the JSON response to the
 * callback held in payload.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.cydenor.books.AccountActivity;
import com.cydenor.books.AiActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONObject;

/**
 * payload must be an AccountCallback for kind 0 and a JsonCallback otherwise. requestId is
 * compared with the screen's current generation.
 */
public final class ResponseRunnable implements Runnable{public final int kind;public final Activity activity;public final int requestId;public final Exception error;public final Object payload;public final JSONObject response;public ResponseRunnable(Activity activity,int requestId,Exception error,Object payload,JSONObject response,int kind){this.kind=kind;this.activity=activity;this.requestId=requestId;this.error=error;this.payload=payload;this.response=response;}
    @Override public final void run(){
        int kind=this.kind;
        JSONObject response=this.response;
        Object payload=this.payload;
        Exception error=this.error;
        int requestId=this.requestId;
        Activity activity=this.activity;
        switch(kind){
            case 0:
                // busy is cleared before the staleness check, so even a dropped response releases
                // the flag.
                AccountActivity account=(AccountActivity)activity;AccountCallback callback=(AccountCallback)payload;account.busy=false;
                // A requestId different from busyGeneration means a newer request was started, so
                // this older result is ignored.
                if(account.isFinishing()||account.isDestroyed()||requestId!=account.busyGeneration)return;account.progressBar.setVisibility(View.GONE);
                // An exception without a message is shown as the generic connection text.
                if(error!=null){account.showError(error.getMessage()==null?"Connection failed. Try again.":error.getMessage());return;}
                // Exceptions thrown while the callback reads the response show their own message,
                // or a fixed fallback when it has none.
                try{callback.accept(response);}catch(Exception e){account.showError(e.getMessage()==null?"Could not open server response.":e.getMessage());}
                return;
            case 1:
                AiActivity ai=(AiActivity)activity;JsonCallback result=(JsonCallback)payload;ai.requestInFlight=false;
                // Controls are updated after the flag is cleared, so they can be used again.
                if(ai.isFinishing()||ai.isDestroyed()||requestId!=ai.generation)return;ai.progressBar.setVisibility(View.GONE);ai.updateControls();
                if(error!=null){ai.statusText.setText(error.getMessage()==null?"AI unavailable. Normal library search still works.":error.getMessage());return;}
                try{result.onResponse(response);}catch(Exception e){ai.statusText.setText("Could not read AI response. No verified citation is available.");}
                return;
            default:
                SourceActivity source=(SourceActivity)activity;JsonCallback sourceResult=(JsonCallback)payload;source.requestInFlight=false;
                // The send and load-more buttons are re-enabled only for the current, live
                // request.
                if(source.isFinishing()||source.isDestroyed()||requestId!=source.generation)return;source.progressBar.setVisibility(View.GONE);source.sendButton.setEnabled(true);source.loadMore.setEnabled(true);
                if(error!=null){source.statusText.setText(error.getMessage()==null?"Source unavailable. Normal library search still works.":error.getMessage());return;}
                // A failure inside the callback replaces the status with a fixed message; the
                // exception's own text is not shown.
                try{sourceResult.onResponse(response);}catch(Exception e){source.statusText.setText("Source response could not be read. No page number has been invented.");}
                return;
        }
    }}

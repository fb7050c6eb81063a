/*
 * Runs one deferred action against MainActivity, chosen by kind, with a single string argument.
 * Kind 0 refreshes the downloads screen and kind 1 opens the reader. Every other kind forwards the
 * string as the target of a pause or cancel command sent through DownloadService.
 */
package app.ui;

import com.cydenor.books.DownloadService;
import com.cydenor.books.MainActivity;

/**
 * The meaning of value depends on kind: a state key for kind 0, the reader argument for kind 1,
 * and the download target for the rest.
 */
public final class MainTask implements Runnable{public final int kind;public final MainActivity activity;public final String value;public MainTask(MainActivity activity,String value,int kind){this.kind=kind;this.activity=activity;this.value=value;}
    @Override public final void run(){
        int kind=this.kind;
        String value=this.value;
        MainActivity activity=this.activity;
        switch(kind){
            // The saved scrollY is restored by a posted UiTask, so it is applied only after the
            // new content has been laid out.
            case 0:
                // Re-render the downloads screen when its state changed, keeping the scroll position.
                if("downloads".equals(activity.screen)&&!value.equals(activity.downloadStateKey())){int scroll=activity.scrollView.getScrollY();activity.renderScreen();activity.scrollView.post(new UiTask(activity,activity.scrollView,scroll,2));}return;
            case 1:
                activity.openReader(value);
                return;
            case 2:
                // Kind 2 pauses; kind 3 and every kind above it send cancel for the same value.
                DownloadService.sendCommand(activity,"pause",value);
                return;
            case 3:
                DownloadService.sendCommand(activity,"cancel",value);
                return;
            default:
                DownloadService.sendCommand(activity,"cancel",value);
                return;
        }
    }}

/*
 * Handles a click on a book view by one of three actions chosen by a fixed kind. Kind 0 opens
 * SourceActivity for the book's id, and kind 1 logs a view event and switches MainActivity to the
 * detail screen. Any other kind opens the category whose id is stored in the same JSON object.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.cydenor.books.MainActivity;
import com.cydenor.books.SourceActivity;

import org.json.JSONObject;

public final class MainClickListener implements View.OnClickListener{public final int kind;public final MainActivity activity;public final JSONObject book;public MainClickListener(MainActivity activity,JSONObject book,int kind){this.kind=kind;this.activity=activity;this.book=book;}
    @Override public final void onClick(View view){
        // Fields are copied to locals once, so each branch reads the values captured when the
        // listener was built.
        int kind=this.kind;
        JSONObject book=this.book;
        MainActivity activity=this.activity;
        switch(kind){
            case 0:
                // optLong returns 0 when "id" is absent, so a book without an id still launches
                // with book_id 0.
                activity.startActivity(new Intent(activity,SourceActivity.class).putExtra("book_id",book.optLong("id")));
                return;
            case 1:
                AuthorSession.sendEvent(activity,book.optLong("id"),"view");
                // State is assigned first and renderScreen is called last, so the render runs with
                // the new book, screen and requestId.
                activity.currentBook=book;activity.screen="detail";activity.requestId++;activity.renderScreen();
                return;
            default:
                // Here the object is a category, and a missing "id" gives optInt's default of 0.
                activity.openCategory(book.optInt("id"));
                return;
        }
    }
}

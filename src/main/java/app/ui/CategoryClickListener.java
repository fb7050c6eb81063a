package app.ui;

import android.view.View;

import com.cydenor.books.MainActivity;

/**
 * Reopens the category with the stored id on each click.
 */
public final class CategoryClickListener implements View.OnClickListener{public final MainActivity activity;public final int id;public CategoryClickListener(MainActivity activity,int id){this.activity=activity;this.id=id;}@Override public final void onClick(View v){activity.openCategory(id);}}

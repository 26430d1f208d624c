/*
 * Shows the search patterns stored in the "grupo_valor" table for one group, whose id comes from
 * the launching intent. The user can delete a pattern with its row checkbox, or add one through a
 * chooser dialog followed by a name-and-pattern entry dialog. The database helper opened in
 * onCreate serves reloadPatterns, which queries on a background thread and hands the cursor to the
 * adapter on the UI thread. Each add or delete opens its own short-lived connection, writes, sets
 * rulesChanged and reloads. That flag survives recreation through saved state and is returned to
 * the caller on back or up.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.ComplexEditTextDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ActRegexGroup extends androidx.appcompat.app.AppCompatActivity implements ComplexEditTextDialog.ComplexEditTextDialogListener, ListDialog.ListDialogListener{
	private PatternAdapter adapter;
    private CallLogDatabase dbHelper;
    private AppHelper errorReporter;
    /**
     * Becomes true after any successful insert or delete and stays true for the life of the
     * activity; onBackPressed reports it to the caller.
     */
    private boolean rulesChanged;
    /**
     * Defaults to 0 when the intent carries no "egpoid" extra, so queries then match rows whose
     * group id is 0.
     */
    private long groupId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	errorReporter = AppHelper.getInstance(this);
	    try {
			// If the helper cannot be opened, the activity finishes before any view or adapter
			// exists, so adapter stays null.
			dbHelper = CallLogDatabase.open(this);
		} catch (DatabaseException e) {
			AppHelper.logException(e);
			finish();
			return;
		}
    	setContentView(R.layout.listview_fastscroll_disabled_linearlayout);
    	// Restoring the flag keeps a change made before a configuration change from being lost
    	// from the result.
    	if(savedInstanceState != null)
    		rulesChanged = savedInstanceState.getBoolean("egvc");
    	groupId = getIntent().getLongExtra("egpoid", 0);
    	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
    	adapter = new PatternAdapter(this);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		reloadPatterns();
    	
		CallUtils.showBanner(this, R.id.llListView, R.string.BannerRegexGroup);
    }
    @Override
    public void onPause() {
    	super.onPause();
    	// Resources are released here only when the activity is really closing; a recreation
    	// leaves them for onDestroy.
    	if(isFinishing()){
    		releaseResources();
    	}    			
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// When the activity is destroyed without finishing, onPause did not release anything.
    	if(!isFinishing() && adapter != null){
    		releaseResources();
    	}
    }

    private void releaseResources() {
    	// The cursor is detached and closed through the adapter before the helper that produced it
    	// is closed.
    	adapter.changeCursor((Cursor) null);
        dbHelper.close();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	CallUtils.sendAnalyticsEvent("Configuración grupo regex",null);
    }
    @Override
    public void onBackPressed() {
    	Intent result = new Intent();
    	// The result is always RESULT_OK; the caller has to read this boolean extra to learn
    	// whether any pattern was added or removed.
    	result.putExtra("a_pln_rls_changed", rulesChanged); 
    	setResult(RESULT_OK, result); 
    	super.onBackPressed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("egvc", rulesChanged);
    }
    private final class PatternAdapter extends androidx.cursoradapter.widget.CursorAdapter implements View.OnClickListener {
        public PatternAdapter(Context context) {
            // The adapter starts with no cursor and flags 0, so no automatic requery happens;
            // reloadPatterns supplies every cursor.
            super(context, null, 0);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.row_complex_light_v, parent, false);
            row.setBackgroundResource(R.drawable.background_states);
            // Rows and checkboxes share this listener, but onClick reacts only to the checkbox id,
            // so tapping a row does nothing.
            row.setOnClickListener(this);
            
            ViewHolder holder = new ViewHolder();
            holder.text1 = (TextView) row.findViewById(R.id.tvText1);
            holder.text2 = (TextView) row.findViewById(R.id.tvText2);            
            holder.checkBox = row.findViewById(R.id.cb);
            holder.checkBox.setOnClickListener(this);
            row.setTag(holder);
            return row;
        }
        @Override
        public void bindView(View row, Context context, Cursor cursor) {
        	String text2 = cursor.getString(columnIndices.valueColumn);
        	String text1 = cursor.getString(columnIndices.dataColumn);
        	ViewHolder holder = (ViewHolder) row.getTag();
            holder.text1.setText(text1);
            holder.text2.setText(text2);
            // The checkbox is tagged with the pattern text, and onClick later uses it together
            // with groupId as the delete key.
            holder.checkBox.setTag(text2);            
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
        	// Column indices are looked up once from the first cursor and reused, which relies on
        	// every query using the same projection.
        	if(columnIndices == null)
        		columnIndices = new ColumnIndices(cursor);
        	super.changeCursor(cursor);
        }
        private final class ViewHolder {
            TextView text1;
            TextView text2;
            View checkBox;
        }
		@Override
		public void onClick(View v) {
			switch(v.getId()){        	
	        case R.id.cb:
	        	CallLogDatabase callLogDatabase = null;
				try{
					// Deletes every row of this group whose stored pattern equals the tagged text;
					// the insert path keeps such pairs unique.
					String selection = String.format(Locale.US, "%s=? and %s=?", "gval_grupo_id", "gval_valor");
			    	String[] selectionArgs = new String[]{String.valueOf(groupId),(String) v.getTag()};
			    	callLogDatabase = CallLogDatabase.open(ActRegexGroup.this);
			    	callLogDatabase.delete("grupo_valor", selection, selectionArgs);
			    	rulesChanged = true;
			    	// The list is refreshed asynchronously, so the deleted row disappears only
			    	// once the new cursor arrives.
			    	reloadPatterns();
				}catch (DatabaseException e) { AppHelper.logException(e); }
		    	finally {
		        	if(callLogDatabase != null) 
		        		callLogDatabase.close();
				}
	            break;
	        }
		}
		
    	private ColumnIndices columnIndices;        	
        private final class ColumnIndices {
            int valueColumn;
        	int dataColumn;
            
            /**
             * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks either
             * column.
             */
            private ColumnIndices(Cursor cursor){        		
        		valueColumn = cursor.getColumnIndexOrThrow("gval_valor");
        		dataColumn = cursor.getColumnIndexOrThrow("gval_data_1");
        	}
        }
    }
    

	private void reloadPatterns() {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			public void run() {
				// The group id is aliased as _id because CursorAdapter requires an _id column, so
				// every row of this list carries the same _id value.
				String[] projection = new String[] {
						"gval_grupo_id as _id",
						"gval_valor",
						"gval_data_1" };
				String selection = String.format(Locale.US, "%s=?",
						"gval_grupo_id");
				String[] selectionArgs = new String[] { String.valueOf(groupId) };
				// The query runs off the UI thread on the helper opened in onCreate.
				final Cursor cursor = dbHelper.query(
						"grupo_valor", projection,
						selection, selectionArgs, null, null, null);
				// The cursor is swapped on the UI thread, and changeCursor closes whichever cursor
				// the adapter held before.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						adapter.changeCursor(cursor);
					}
				});				
			}
		});
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        menu.findItem(R.id.menu_add).setTitle(R.string.AddSerachPattern);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    final int id = item.getItemId();
	    if (id == R.id.menu_add) {
	    	ArrayList<String> labels = new ArrayList<String>();
	    	labels.add(getString(R.string.StartWith));
	    	labels.add(getString(R.string.Contains));
	    	labels.add(getString(R.string.EndsWith));
	    	labels.add(getString(R.string.RegexAdvanced));
	        // The chosen position comes back through onListDialogItemClick, in the same order as
	        // the labels added above.
	        ListDialog.newInstance(R.string.SearchPatterns, R.id.action_show_regex_options_dialog, labels)
	            .show(getSupportFragmentManager(), "SearchPatterOptionsDialog");
	    } else if (id == android.R.id.home) {
	        onBackPressed();
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
    }

	@Override
	public final void onListDialogItemClick(int mDialogId, int selectedPos) {
		int actionId;
		// Positions follow the label order (start, contains, end, advanced). The action id becomes
		// the entry dialog's id, which tells onComplexEditTextDialogResult how to turn the typed
		// text into a regex.
		switch(selectedPos){
		case 0: actionId = R.id.action_add_regex_start_with; break;
		case 1: actionId = R.id.action_add_regex_contains; break;
		case 2: actionId = R.id.action_add_regex_end_with; break;
		case 3: actionId = R.id.action_add_regex_advanced; break;
		default: throw new RuntimeException("Invalid position ="+selectedPos);
		}
		ComplexEditTextDialog.newInstance(R.string.AddSerachPattern, R.string.SearchPatterName, R.string.SearchPattern, 30, 100, 
		        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, InputType.TYPE_CLASS_TEXT, actionId)
	        .show(getSupportFragmentManager(), "ComplexEditTextDialog");	
	} // /onListDialogItemClick
	
	@Override
	public final void onComplexEditTextDialogResult(int dialogId, String name, String pattern, ComplexEditTextDialog dialog) {
		// Typed text is quoted so regex metacharacters match literally. For example, "+34" becomes
		// \Q+34\E.* for starts-with and .*\Q+34\E.* for contains, while advanced text is stored
		// unchanged.
		if(dialogId == R.id.action_add_regex_start_with) 
    		pattern = Pattern.quote(pattern)+".*";
    	else if(dialogId == R.id.action_add_regex_contains) 
    		pattern = ".*"+Pattern.quote(pattern)+".*";
    	else if(dialogId == R.id.action_add_regex_end_with) 
    		pattern = ".*"+Pattern.quote(pattern);
    	    	
    	// Every pattern must compile before it is stored. On a syntax error only a toast is shown
    	// and the method returns early, so nothing is written and dialog.dismiss(false) is never
    	// reached.
    	try { Pattern.compile(pattern); }
    	catch (PatternSyntaxException rsex) { 
    		Toast.makeText(this, R.string.RegexSyntaxError, Toast.LENGTH_SHORT).show();
    		return; 
    	}

    	// The dialog is dismissed only after the pattern has compiled.
    	dialog.dismiss(false);

	    CallLogDatabase callLogDatabase = null;
		try{
			String selection = String.format(Locale.US, "%s=? and %s=?", "gval_grupo_id", "gval_valor");
	    	String[] selectionArgs = new String[]{String.valueOf(groupId),pattern};
			callLogDatabase = CallLogDatabase.open(this);
			// This lookup checks whether the group already has this exact pattern. If it does,
			// nothing is inserted, the existing name is kept and rulesChanged is left as it was.
			Cursor cursor = callLogDatabase.query("grupo_valor", null, selection, selectionArgs, null, null, null);
			try{
				// A null cursor also skips the insert, so no duplicate is ever written when the
				// lookup could not run.
				if(cursor != null && !cursor.moveToFirst()){
				    ContentValues values = new ContentValues();
				    values.put("gval_grupo_id", groupId);
				    values.put("gval_valor", pattern);
				    values.put("gval_data_1", name);
				    // The displayed name goes into gval_data_1 and the final regex into
				    // gval_valor; bindView shows them as the first and second lines of the row.
				    callLogDatabase.insert("grupo_valor", values);
				    rulesChanged = true;
				    reloadPatterns();
				}
			}finally{ 
				if(cursor != null) 
					cursor.close(); 
			}
    	}catch (DatabaseException e) { AppHelper.logException(e); }
    	finally {
    		if(callLogDatabase != null) 
    			callLogDatabase.close();
		}
	} // /onPatternEntered
}
// /ActRegexGroup

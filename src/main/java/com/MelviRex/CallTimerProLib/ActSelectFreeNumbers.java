/*
 * Lets the user pick phone numbers from the device contacts and passes the picked list on to
 * ActFreeNumbersAlerts. A single ListView, fed by a MergeAdapter, shows two sections. The first is
 * the picked numbers, held in selectedNumbers and shown by SelectedNumbersAdapter. The second is
 * every contact number, from a cursor that is queried on a background thread and handed to
 * ContactCursorAdapter on the UI thread. Tapping a contact row or choosing a search suggestion
 * normalizes the number and adds it through addNumber. The picked list survives recreation through
 * the saved state, and the cursor and database are released in onPause when finishing, otherwise
 * in onDestroy.
 */
package com.MelviRex.CallTimerProLib;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.contacts.ContactCache;
import com.MelviRex.CallTimerProLib.contacts.ContactNameLoader;
import com.MelviRex.CallTimerProLib.contacts.ContactNumberLoader;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.lists.adapters.MergeAdapter;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActSelectFreeNumbers extends AppCompatActivity implements SearchView.OnSuggestionListener, View.OnClickListener {

	/**
	 * Sits over the Phone query, which is sorted by display name. Any row whose number matches the
	 * row before it under PhoneNumberUtils.compare is drawn as an empty view, so a repeat of the
	 * number just above it shows once.
	 */
	private final class ContactCursorAdapter extends CursorAdapter implements View.OnClickListener{

		/**
		 * Column positions are looked up from the first cursor seen and then reused for every
		 * later row and cursor.
		 */
		private final class ColumnIndexes{
			int displayNameIndex;
			int numberIndex;
		}

		private final class ContactRowHolder extends ContactNumberLoader.ContactViewHolder{
			TextView numberView;
			int position;
		}

		/**
		 * The real view types are 0 to 2, so viewTypeSpare (3) is also the type count that
		 * getViewTypeCount returns.
		 */
		private final int viewTypeNormal = 0;
		private final int viewTypeSeparator = 1;
		private final int viewTypeLast = 2;
		private final int viewTypeSpare = 3;

		private ColumnIndexes columnIndexes;
		private ContactCache  photoLoader;

		public ContactCursorAdapter (Context context) {
			super(context, null);
			photoLoader = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_id,
					new ContactNameLoader(context));
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeSpare;
		}

		@Override
		public int getItemViewType(int position) {
			// getItem moves the shared cursor to position and returns it, so the reads below see
			// that row.
			Cursor cursor = (Cursor) getItem(position);
			if (columnIndexes == null){
				columnIndexes = new ColumnIndexes();
				columnIndexes.displayNameIndex = cursor.getColumnIndex("display_name");
				columnIndexes.numberIndex = cursor.getColumnIndex("data1");
			}
			String number = cursor.getString(columnIndexes.numberIndex);
			// A row repeating the previous row's number is shown as an empty view
			if (position > 0){
				// The cursor steps back one row and then forward again, so the caller's cursor is
				// left on position. For example, if rows 3 and 4 both hold the same number, row 4
				// becomes a separator.
				cursor.moveToPrevious();
				String previousNumber = cursor.getString(columnIndexes.numberIndex);
				cursor.moveToNext();
				if (PhoneNumberUtils.compare(number, previousNumber))
					return viewTypeSeparator;
			}
			// The last row gets its own type, because newView gives it a different background.
			if (getCount() == position+1)
				return viewTypeLast;
			return viewTypeNormal;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = null;
			// A separator is a bare View with no tag and no click listener, so bindView must skip
			// it.
			if (getItemViewType(cursor.getPosition()) == viewTypeSeparator){
				view = new View(ActSelectFreeNumbers.this);
			}
			else {
				view = getLayoutInflater().inflate(R.layout.row_complex_light_iv, parent, false);
				if (getItemViewType(cursor.getPosition()) == viewTypeLast){
					view.setBackgroundResource(R.drawable.background_states);
				}
				ContactRowHolder holder = new ContactRowHolder();
				holder.nameView = (TextView) view.findViewById(R.id.tvText1);
				holder.numberView = (TextView) view.findViewById(R.id.tvText2);
				holder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
				view.setTag(holder);
				view.setOnClickListener(this);
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// columnIndexes is always set here, because getItemViewType fills it before reading
			// any column.
			int position = cursor.getPosition();
			if (getItemViewType(position) != viewTypeSeparator){
				String number = cursor.getString(columnIndexes.numberIndex);
				String name = cursor.getString(columnIndexes.displayNameIndex);
				ContactRowHolder tag = (ContactRowHolder) view.getTag();
				tag.nameView.setText(name);
				tag.numberView.setText(number);
				// The position is stored so that onClick can find this row's cursor entry again.
				tag.position = cursor.getPosition();
				photoLoader.loadPhoto(number, tag.photoView);
			}
		}


		@Override
		public void onClick(View v) {
			int position = ((ContactRowHolder)v.getTag()).position;
			// CursorAdapter.getItem returns null when the adapter holds no valid cursor, for
			// example after changeCursor(null).
			Cursor cursor = (Cursor) getItem(position);

			if (cursor != null){
				String number = cursor.getString(columnIndexes.numberIndex);
				number = CallUtils.normalizeNumber(number);
				addNumber(number);
			}
		}
	}

	/**
	 * Shows the activity's selectedNumbers list. Each row shows a number, the contact details
	 * found for that number, and a remove button with the id cb.
	 */
	private final class SelectedNumbersAdapter extends BaseAdapter implements View.OnClickListener{

		private final int viewTypeNormal = 0;
		private final int viewTypeLast = 1;
		private final int viewTypeSpare = 2;

		private ContactCache  photoLoader;

		private final class SelectedRowHolder extends ContactNumberLoader.ContactViewHolder{
			TextView numberView;
			View checkBox;
			int position;
		}
		public SelectedNumbersAdapter (Context context) {			
			photoLoader = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_number,
					new ContactNumberLoader(context));
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeSpare;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the last row is marked, so that it can get the footer-style background when it
			// is inflated.
			if (getCount() == position+1)
				return viewTypeLast;
			return viewTypeNormal;
		}


		@Override
		public int getCount() {
			return selectedNumbers.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedNumbers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			SelectedRowHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row_complex_light_iv_v, parent, false);
				view.setOnClickListener(this);
				holder = new SelectedRowHolder();
				holder.nameView = (TextView) view.findViewById(R.id.tvText1);
				holder.numberView = (TextView) view.findViewById(R.id.tvText2);
				holder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
				holder.checkBox = view.findViewById(R.id.cb);
				// Both the row and its remove button report to onClick below, which acts only on
				// the button.
				holder.checkBox.setOnClickListener(this);
				((View) view.findViewById(R.id.cb)).setOnClickListener(this);
				view.setTag(holder);
				if (getItemViewType(position) == viewTypeLast){
					view.setBackgroundResource(R.drawable.background_states);
				}
			}
			else {
				holder = (SelectedRowHolder) view.getTag();
			}

			String number = (String) getItem(position);
			holder.numberView.setText(number);
			// The position is refreshed on each bind, so the remove button always targets the
			// row's current index.
			holder.position = position;
			photoLoader.loadContact(number, view);
			return view;
		}

		@Override
		public void onClick(View v) {
			// The remove button sits in the row, whose tag holds the row position
			if (v.getId() == R.id.cb){
				SelectedRowHolder holder = (SelectedRowHolder) ((View) v.getParent()).getTag();
				// Removing by index shifts the later entries down; for example, removing index 1
				// from [a, b, c] moves c to index 1. The notify call rebinds the rows so their
				// holders pick up the new positions.
				selectedNumbers.remove(holder.position);
				selectedAdapter.notifyDataSetChanged();
			}
		}
	}

	ListView listView;	
	/**
	 * Owned by the activity and read directly by SelectedNumbersAdapter. addNumber keeps it free
	 * of exact duplicates.
	 */
	private List<String> selectedNumbers = new ArrayList<String>();
	private BaseAdapter selectedAdapter;

	CursorAdapter allNumbersAdapter;
	private SearchView searchView;
	private CallLogDatabase database;
	private AdLoader.AdHandle interstitial;
	/**
	 * Set in onDestroy, so that a cursor arriving late from the background query is closed instead
	 * of attached.
	 */
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			database = CallLogDatabase.open(this);
		} catch (DatabaseException e) {
			com.MelviRex.util.AppHelper.notifyError(this);
			com.MelviRex.util.AppHelper.logException(e);
			finish();
			return;
		}
		// Restores the list that onSaveInstanceState stored under the same key.
		if (savedInstanceState != null)
			Collections.addAll(selectedNumbers, savedInstanceState.getStringArray("kFN"));

		setContentView(R.layout.listview_linearlayout);

		LinearLayout llLayout = (LinearLayout) findViewById(R.id.llListView);

		ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_footer_one_button, llLayout,false);
		// The footer with the Next button is inserted at index 1 of the layout.
		llLayout.addView(footer, 1);
		TextView bNext = (TextView) footer.findViewById(R.id.tvAccept);
		bNext.setText(R.string.Next);		
		bNext.setOnClickListener(this);
		bNext.setBackgroundResource(R.drawable.background_footer_act_button);		

		listView = (ListView) findViewById(android.R.id.list);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		// An empty adapter that MergeAdapter uses to render the section titles added below.
		ArrayAdapter<String> header =  new ArrayAdapter<String> (this,R.layout.textview_header, R.id.tvHeader);		
		MergeAdapter mergeAdapter = new MergeAdapter(header);

		selectedAdapter = new SelectedNumbersAdapter (this);
		allNumbersAdapter = new ContactCursorAdapter(this);

		mergeAdapter.addSection(getString(R.string.SelectedNumbers), selectedAdapter);
		mergeAdapter.addSection(getString(R.string.AllNumbers), allNumbersAdapter);		


		// The contacts query runs off the UI thread. The finishing state is checked both before
		// posting and again on the UI thread, since it can change in between. In either case a
		// cursor the activity won't use is closed rather than leaked.
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String[] columns = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
				final Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, columns, null, null, Phone.DISPLAY_NAME);
				if (!isFinishing()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing() || destroyed){
								if (cursor != null)
									cursor.close();
							}
							else
								allNumbersAdapter.changeCursor(cursor);
						}
					});
				}
				else if (cursor != null)
					cursor.close();
			}
		});

		listView.setAdapter(mergeAdapter);
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The interstitial is loaded only when the starting intent carries "eshad" set to true. It
		// is shown in onActivityResult after the next screen reports success.
		if (getIntent().getBooleanExtra("eshad", false)) {
			interstitial = AdLoader.loadInterstitial(this, R.string.InterstitalAddFreeNumbers);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Agregar números gratis", null);
	}

	@Override
	public final void onResumeFragments() {
		super.onResumeFragments();
		CallUtils.showBanner(this, R.id.llListView, R.string.BannerSelectFreeNumbers);
	}

	@Override
	public void onPause() {
		super.onPause();	
		// Here the cursor and the database are released only when the activity is really
		// finishing; onDestroy releases them otherwise. changeCursor(null) closes the old cursor.
		if (isFinishing())
			releaseResources();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		// Pairs with onPause: a finishing activity has already released its resources there, so
		// only the non-finishing path releases them here.
		if (!isFinishing())
			releaseResources();
		super.onDestroy();
	}

	private void releaseResources() {
		if (allNumbersAdapter != null)
			allNumbersAdapter.changeCursor(null);
		if (database != null)
			database.close();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		setIntent(intent);
		String action = intent.getAction();
		// A picked search suggestion carries the phone row id as its data
		if (!Intent.ACTION_SEARCH.equals(action) && Intent.ACTION_VIEW.equals(action)) {
			BackgroundExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {					
					// The data URI's string form is used as the _ID selection argument.
					String id = intent.getData().toString();	    		

					String[] co = {Phone.NUMBER};
					String[] ar = {id};
					Uri allContacts = Phone.CONTENT_URI; 

					Cursor c= getContentResolver().query (allContacts, co, Phone._ID+"=?", ar, null);
					if (c != null){
						try {
							final String number;
							// An empty result leaves number null, which shows the not-found toast
							// instead of adding anything.
							if (c.moveToFirst()){
								number = CallUtils.normalizeNumber(c.getString((c.getColumnIndexOrThrow(Phone.NUMBER))));	    				
							}
							else {
								number = null;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (number != null){
										addNumber(number);
										// Scrolls to the top so that the selected section with the
										// new entry is visible.
										listView.setSelection(0);
									}
									else {
										Toast.makeText(ActSelectFreeNumbers.this, R.string.ContactNotFound, Toast.LENGTH_SHORT).show();
									}
								}
							});	
						} finally {c.close();}
					}
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as a plain array so that onCreate can restore it with Collections.addAll.
		outState.putStringArray("kFN", selectedNumbers.toArray(new String[selectedNumbers.size()]));
	}

	@Override
	public void onBackPressed() {
		cancelAndFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one onClick uses to start ActFreeNumbersAlerts. On success,
		// RESULT_OK is passed up and this screen closes, then any loaded interstitial is shown.
		if ((requestCode == 0) && (resultCode == RESULT_OK)){
			setResult(RESULT_OK, new Intent());
			finish();
			if (interstitial != null)
				interstitial.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.numbers_list_menu, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView =(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(true);
		searchView.setOnSuggestionListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case android.R.id.home:
			cancelAndFinish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The back key and the action bar's up button both end the screen as cancelled.
	 */
	private void cancelAndFinish(){
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private void addNumber (String number){
		// Matching is exact string equality. Both callers pass the number through
		// CallUtils.normalizeNumber first.
		if (!selectedNumbers.contains(number)){
			selectedNumbers.add(number);
			selectedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvAccept){
			// An empty selection only shows a toast, and the next screen opens only with at least
			// one number.
			String[] selected = selectedNumbers.toArray(new String[selectedNumbers.size()]);
			if (selected.length > 0){
				Intent intent = new Intent(this, ActFreeNumbersAlerts.class);
				// The numbers go under "epn" and the label resource for the back button goes under
				// "ecbt".
				intent.putExtra("epn", selected);
				intent.putExtra("ecbt", R.string.Back);
				startActivityForResult(intent, 0);
			}
			else
				Toast.makeText(this, R.string.ToastSelectOneNumber, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final boolean onSuggestionSelect(int position) {
		// Returning false keeps the SearchView's default handling of a highlighted suggestion.
		return false;
	}

	@Override
	public final boolean onSuggestionClick(int position) {
		// The query is cleared, and returning false lets the default handling launch the
		// suggestion's intent, which onNewIntent handles.
		searchView.setQuery("", false);
		return false;
	}
}

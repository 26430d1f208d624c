/*
 * Lets the user edit the phone numbers of one group stored in the grupo_valor table. A single list
 * shows the group's current numbers under the group name, followed by every phone number from the
 * device contacts. Both cursors are loaded on a background thread, attached to their adapters on
 * the UI thread, and stacked into header sections by a MergeAdapter. Tapping a contact row or
 * filling in the add dialog inserts a row and requeries the group section, and tapping a group
 * row's cb control deletes it. Each edit sets changed, which survives recreation and is returned
 * to the caller on back.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.contacts.ContactCache;
import com.MelviRex.CallTimerProLib.contacts.ContactNameLoader;
import com.MelviRex.CallTimerProLib.contacts.ContactNumberLoader;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.ComplexEditTextDialog;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.Locale;

/**
 * Implements the dialog listener so the add-number dialog can report its result here.
 */
public class ActPhoneNumberGroup extends androidx.appcompat.app.AppCompatActivity implements ComplexEditTextDialog.ComplexEditTextDialogListener{
	private CallLogDatabase database;
	private boolean changed;
	private long groupId;
	CursorAdapter groupAdapter, contactsAdapter;
	private AdLoader.AdHandle interstitial;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInstance may throw DatabaseException; the error is logged and the activity closes
		// before any layout is set, leaving database null, which is why onPause checks it.
		try {
			database=CallLogDatabase.getInstance(this);
		} catch (DatabaseException e) {
			AppHelper.init(this);
			AppHelper.logException(e);
			finish();
			return;
		}
		setContentView(R.layout.listview_linearlayout);
		
		// Restores the edited flag so that after a rotation following an edit, back still reports
		// the change.
		if (savedInstanceState!=null)
			changed=savedInstanceState.getBoolean("egvc");
		
		Intent intent=getIntent();
		String groupName=intent.getStringExtra("egpon");
		// Group id from the caller's extra; it is 0 when absent, and the group section then
		// queries rows with gval_grupo_id 0.
		groupId=intent.getLongExtra("egpoid", 0);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView)findViewById(android.R.id.list);
		list.setDivider(null);
		list.setDividerHeight(0);
		// headerAdapter supplies the section header rows, so groupName appears above the group
		// rows and the AllNumbers text above the contacts.
		ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this, R.layout.textview_header, R.id.tvHeader);
		com.lists.adapters.MergeAdapter mergeAdapter = new com.lists.adapters.MergeAdapter(headerAdapter);
		// Both adapters start with no cursor, so only the headers show until the background load
		// delivers data.
		groupAdapter = new GroupCursorAdapter(this);
		contactsAdapter = new ContactsCursorAdapter(this);
		mergeAdapter.addSection(groupName, groupAdapter);
		mergeAdapter.addSection(getString(R.string.AllNumbers), contactsAdapter);
		
		BackgroundExecutor.getInstance().execute(new Runnable() {
			public void run() {
				
				// Skips the queries if the activity was already finishing when the task ran.
				if (isFinishing()) return;
				final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
					CommonDataKinds.Phone._ID,
					CommonDataKinds.Phone.DISPLAY_NAME,
					CommonDataKinds.Phone.NUMBER,
					CommonDataKinds.Phone.CONTACT_ID
				};
				
				final Cursor groupValues=getGroupValuesCursor();
				
				ContentResolver contentResolver = getContentResolver();
				String selection = null;
				String[] selectionArgs=null;
				// Sorting by display name keeps rows of the same name adjacent, and the
				// repeated-number check in ContactsCursorAdapter.getItemViewType compares only
				// adjacent rows.
				String sortOrder = CommonDataKinds.Phone.DISPLAY_NAME;
				final Cursor cursor = contentResolver.query(
						CommonDataKinds.Phone.CONTENT_URI,
						CONTACTS_SUMMARY_PROJECTION,
						selection,
						selectionArgs,
						sortOrder);

				// The cursors are created off the UI thread, but the adapters must be changed on
				// it; changeCursor also closes any cursor the adapter held before.
				runOnUiThread(new Runnable() {
					public void run() {
						// If the activity finished meanwhile, no adapter will own these cursors,
						// so they are closed here.
						if (isFinishing()) {
							cursor.close();
							groupValues.close();
						} else {
							groupAdapter.changeCursor(groupValues);
							contactsAdapter.changeCursor(cursor);
						}
					}
				});
			}
		});
		
		list.setAdapter(mergeAdapter);
		CallUtils.showBanner(this, R.id.llListView, R.string.BannerPhoneNumbersGroup);
		
		interstitial=AdLoader.loadInterstitial(this, R.string.InterstitalShowNumbersGroup);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Configuración grupo números de teléfono", null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This runs only on a real finish, not a plain pause: changeCursor(null) closes both
		// adapters' cursors, and then the database is closed.
		if (isFinishing()){
			if (groupAdapter!=null)
				groupAdapter.changeCursor(null);
			if (contactsAdapter!=null)
				contactsAdapter.changeCursor(null);
			if (database!=null)
				database.close();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result carries changed so the caller can tell whether the group was edited; it is
		// set before super.onBackPressed finishes the activity.
		Intent data=new Intent();
		data.putExtra("a_pln_rls_changed", changed);
		setResult(RESULT_OK, data);
		super.onBackPressed();
		// The interstitial is shown only after at least one add or delete.
		if (changed)
			interstitial.show();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("egvc", changed);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		MenuItem item=menu.findItem(R.id.menu_add);
		item.setTitle(R.string.AddPhoneNumbers);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		int id=item.getItemId();
		if (id==R.id.menu_add) {
			// The dialog reports back through onComplexEditTextDialogResult, tagged with
			// action_show_add_phone_number_dialog so that callback can recognise this request.
			ComplexEditTextDialog.newInstance(R.string.AddPhoneNumbers, R.string.Name, R.string.PhoneNumber, 50, 16, 
                    8192, 3, R.id.action_show_add_phone_number_dialog).
                    show(getSupportFragmentManager(), "ComplexEditTextDialog");
			r=true;
		} else if (id==android.R.id.home) {
			onBackPressed();
			r=true;
		} else
			r=super.onOptionsItemSelected(item);
		return r;
	}
	
	/**
	 * Returns every grupo_valor row for groupId, ordered by gval_data_1 (the stored name)
	 * ascending. CursorAdapter requires an _id column, so gval_grupo_id is aliased to _id; as a
	 * result every row has the same _id, equal to groupId.
	 */
	final Cursor getGroupValuesCursor(){
		String having = 
			"gval_grupo_id" +
			"=?";
		String[] havingArgs = {String.valueOf(groupId)};
		String[] projection = {"gval_grupo_id"+" as _id", "gval_valor", "gval_data_1"};
		String sortOrder = "gval_data_1" + " asc";
	
		return database.query(
				"grupo_valor",
				projection, 
				having, havingArgs,
				null, sortOrder, null);
	}
	
	/**
	 * Inserts one name and number pair for groupId, then requeries so the group section shows the
	 * entry in its sorted place; changed is set only if neither the insert nor the requery threw.
	 */
	private void addPhoneNumber(String name, String number){
		ContentValues values=new ContentValues();
		values.put("gval_grupo_id", groupId);
		values.put("gval_valor", number);
		values.put("gval_data_1", name);
	
		CallLogDatabase db=null;
		try {
			db=CallLogDatabase.getInstance(this);
			db.insert("grupo_valor", values);
			// The requery goes through the activity's database field, while the insert used the
			// local db instance.
			Cursor groupValuesCursor=getGroupValuesCursor();
			groupAdapter.changeCursor(groupValuesCursor);
			changed=true;
		} catch (DatabaseException e){
			AppHelper.init(this);
			AppHelper.logException(e);
		} finally {
			if (db!=null)
				db.close();
		}
	}
	
	@Override
	public final void onComplexEditTextDialogResult(int which,
			String value, String value2, ComplexEditTextDialog dialog) {
		
		// Dismisses the dialog, then stores value as the name and value2 as the number exactly as
		// typed; contact taps normalize the number first.
		if (which==R.id.action_show_add_phone_number_dialog){
			dialog.dismiss(false);
	    	addPhoneNumber(value,value2);
	    }
	}
	
	/**
	 * Adds the cursor position and a number label to the base holder's name and photo views, so a
	 * click can find the row's cursor entry.
	 */
	private final class ContactViewHolder extends ContactNumberLoader.ContactViewHolder {
		int position;
		TextView numberView;
	}
	
	private final class GroupViewHolder extends ContactNumberLoader.ContactViewHolder {
		int position;
		TextView numberView;
	}

	/**
	 * Adapter for the group section: each row shows a stored name and number with a photo looked
	 * up by number, and its cb control removes the entry.
	 */
	private final class GroupCursorAdapter extends CursorAdapter implements View.OnClickListener {
		private final int viewTypeNormal=0;
		private final int viewTypeLast=1;
		private final int viewTypeExtra=2;
		private ContactCache imageLoader;
		private GroupColumnIndices indices;
		
		public GroupCursorAdapter(Context context) {
			super(context, null);
			imageLoader=ContactCache.getInstance(context, new Handler(), R.id.cache_contact_number_imageview, new ContactNameLoader(context));
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types are reported: ordinary rows, and the last row, which gets a different
			// background.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Example: with 3 rows, position 2 gives getCount()==3, so it is the last row.
			return getCount()==position+1?viewTypeLast:viewTypeNormal;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			// Column indices are resolved once from the first cursor and reused, which holds
			// because every requery uses the same projection.
			if (indices==null){
				indices=new GroupColumnIndices();
				indices.idColumn=cursor.getColumnIndexOrThrow("_id");
				indices.valueColumn=cursor.getColumnIndexOrThrow("gval_valor");
				indices.data1Column=cursor.getColumnIndexOrThrow("gval_data_1");
			}
			View view;
			view=getLayoutInflater().inflate(R.layout.row_complex_light_iv_v, root, false);
			// Both the row view and the cb control route clicks here, but onClick acts only on cb.
			view.setOnClickListener(this);
			if (getItemViewType(cursor.getPosition())==viewTypeLast)
				view.setBackgroundResource(R.drawable.background_states);
			GroupViewHolder holder=new GroupViewHolder();
			holder.nameView=(TextView)view.findViewById(R.id.tvText1);
			holder.numberView=(TextView)view.findViewById(R.id.tvText2);
			holder.photoView=(ImageView)view.findViewById(R.id.ivPhoto);
			view.findViewById(R.id.cb).setOnClickListener(this);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String data1=cursor.getString(indices.data1Column);//data 1
			String number=cursor.getString(indices.valueColumn);//number

			GroupViewHolder holder=(GroupViewHolder)view.getTag();
			holder.nameView.setText(data1);
			holder.numberView.setText(number);
			// The position is stored at bind time because views are recycled; onClick reads it
			// back to move the cursor.
			holder.position=cursor.getPosition();

			imageLoader.loadPhoto(number, holder.photoView);
		}
		
		@Override
		public void onClick(View view) {
			if (view.getId()==R.id.cb){
				// The holder is tagged on cb's parent, so cb must be a direct child of the row's
				// root view.
				GroupViewHolder holder=(GroupViewHolder)((View)view.getParent()).getTag();
				Cursor cursor=(Cursor)getItem(holder.position);
				// idColumn reads gval_grupo_id through the _id alias, so the delete matches the
				// group and the number: every row in this group with that same number is removed,
				// not only the tapped one.
				String groupId=cursor.getString(indices.idColumn);//id
				String number=cursor.getString(indices.valueColumn);//number
				String whereClause=String.format(Locale.US, "%s=? and %s=?", "gval_grupo_id", "gval_valor");
				String[] whereArgs={groupId, number};
				database.delete("grupo_valor", whereClause, whereArgs);
				Cursor groupValuesCursor=getGroupValuesCursor();
				// Requeries after the delete; changeCursor closes the previous cursor.
				groupAdapter.changeCursor(groupValuesCursor);
				changed=true;
			}
		}

		private final class GroupColumnIndices {
			int idColumn;
			int valueColumn;
			int data1Column;
		}
	}
	
	/**
	 * Adapter for the contacts section: lists every phone number from the contacts provider and
	 * adds the tapped one to the group.
	 */
	private final class ContactsCursorAdapter extends CursorAdapter implements View.OnClickListener {
		private final int viewTypeNormal=0;
		private final int viewTypeSeparator=1;
		private final int viewTypeLast=2;
		private final int viewTypeExtra=3;
		private ContactCache imageLoader;
		private ContactColumnIndices indices;
		
		public ContactsCursorAdapter(Context context) {
			super(context, null);
			imageLoader=ContactCache.getInstance(context, new Handler(), R.id.cache_contact_id, new ContactNameLoader(context));
		}
		
		@Override
		public int getViewTypeCount() {
			// Three types: normal rows, empty separator rows for a repeated number, and the last
			// row.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// getItem moves the shared cursor to position; the indices are resolved here because
			// this method can run before newView or bindView.
			Cursor cursor=(Cursor)getItem(position);
			if (indices==null){
				indices=new ContactColumnIndices();
				indices.displayNameColumn=cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
				indices.dataColumn=cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
			}
			String number=cursor.getString(indices.dataColumn);
			// a number equal to the previous row's is shown as an empty row
			if (position>0){
				// Steps back one row to read the previous number, then steps forward again, so the
				// cursor is left at position for the caller.
				cursor.moveToPrevious();
				String number2=cursor.getString(indices.dataColumn);
				cursor.moveToNext();
				if (PhoneNumberUtils.compare(number, number2))
					return viewTypeSeparator;
			}
			// A repeated number is returned as a separator before this check, even when it is the
			// last row.
			if (getCount()==position+1)
				return viewTypeLast;
			return viewTypeNormal;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			View view;
			// Separator rows get a bare empty View with no holder and no click listener, and
			// bindView returns early for them.
			if (getItemViewType(cursor.getPosition())==viewTypeSeparator)
				view=new View(ActPhoneNumberGroup.this);
			else {
				view=getLayoutInflater().inflate(R.layout.row_complex_light_iv, root, false);
				if (getItemViewType(cursor.getPosition())==viewTypeLast)
					view.setBackgroundResource(R.drawable.background_states);
				ContactViewHolder holder=new ContactViewHolder();
				holder.nameView=(TextView)view.findViewById(R.id.tvText1);
				holder.numberView=(TextView)view.findViewById(R.id.tvText2);
				holder.photoView=(ImageView)view.findViewById(R.id.ivPhoto);
				view.setTag(holder);
				view.setOnClickListener(this);
			}
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (getItemViewType(cursor.getPosition())==viewTypeSeparator)
				return;
			
			String number=cursor.getString(indices.dataColumn);
			String name=cursor.getString(indices.displayNameColumn);
			
			ContactViewHolder holder=(ContactViewHolder)view.getTag();
			holder.nameView.setText(name);
			holder.numberView.setText(number);
			holder.position=cursor.getPosition();
			
			imageLoader.loadPhoto(number, holder.photoView);
		}
		
		@Override
		public void onClick(View view) {
			ContactViewHolder holder=(ContactViewHolder)view.getTag();
			Cursor cursor=(Cursor)getItem(holder.position);
			// getItem returns null when the adapter holds no valid cursor, and then nothing is
			// added.
			if (cursor!=null){
				String name=cursor.getString(indices.displayNameColumn);
				String number=cursor.getString(indices.dataColumn);
				// The number is normalized through CallUtils before being stored; addPhoneNumber
				// then requeries the group section.
				number=CallUtils.normalizeNumber(number);
				
				addPhoneNumber(name,number);
			}
		}
		
		private final class ContactColumnIndices {
			int displayNameColumn;
			int dataColumn;
		}
	}
}

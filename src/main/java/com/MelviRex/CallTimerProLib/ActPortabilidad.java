/*
 * Lets the user record that a contact's phone number moved to another carrier, and shows both
 * those recorded numbers and the device's contact numbers in one list. onCreate opens the two
 * databases, then loads the contacts cursor and the recorded-numbers cursor on a background thread
 * and hands them to the two section adapters on the UI thread. Tapping a contact row opens a list
 * dialog of carriers; the chosen index is mapped back through the cached, sorted carrier list and
 * stored as a new row. Tapping a recorded row's check box deletes it; each insert or delete
 * requeries that section and sets a flag returned to the caller on back.
 */
package com.MelviRex.CallTimerProLib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import androidx.fragment.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.NumberNormalizer;
import com.MelviRex.CallTimerProLib.Utils.lookup.NumberLookup.LookupException;
import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.contacts.ContactCache;
import com.MelviRex.CallTimerProLib.contacts.ContactNumberLoader;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.names.NameResolver;
import com.MelviRex.util.AppHelper;
import com.lists.adapters.MergeAdapter;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActPortabilidad extends androidx.appcompat.app.AppCompatActivity implements ListDialog.ListDialogListener {

	private CallLogDatabase portedNumbersDb;
	private CallerIdLookup companyDb;
	
	CursorAdapter newCompanyAdapter;
	CursorAdapter originalCompanyAdapter;
	
	/**
	 * Set on every insert or delete and kept across recreation under "e_por_num_mod". It is passed
	 * back in the result intent so the caller can tell whether anything changed.
	 */
	private boolean numbersChanged = false;
	/**
	 * Built once by loadCompanies and reused, so the index the dialog reports lines up with the
	 * names it was shown.
	 */
	private List<CompanyEntry> companies;
	/**
	 * Null when CallUtils.getNameResolver throws; every carrier name then becomes an empty string.
	 */
	private NameResolver carrierNameResolver;
	
	private AdLoader.AdHandle interstitialAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_linearlayout);
		// If either database fails to open, whichever one was already obtained is closed, the
		// error is logged and the activity ends before any adapter is built.
		try {
			portedNumbersDb = CallLogDatabase.getInstance(this);
			companyDb = CallerIdLookup.getInstance(this);
		} catch (DatabaseException e) {
			if (portedNumbersDb != null) {
				portedNumbersDb.close();
			}
			if (companyDb != null) {
				companyDb.close();
			}
			AppHelper.init(this);
			AppHelper.logException(e);
			finish();
			return;
		}
		  
		// Restores the change flag after recreation so a later back press still reports earlier
		// edits.
		if (savedInstanceState != null) {
			numbersChanged = savedInstanceState.getBoolean("e_por_num_mod");
		}
		
		try {
			carrierNameResolver = CallUtils.getNameResolver(this);
		} catch (LookupException e) {
			carrierNameResolver = null;
		}
		
		ListView lvMain = (ListView) findViewById(android.R.id.list);

		lvMain.setDivider(null);
		lvMain.setDividerHeight(0);

		// Create the splitter adapter and add other adapters.
		ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this, R.layout.textview_header, R.id.tvHeader);
		MergeAdapter separatedAdapter = new MergeAdapter(headerAdapter);
		
		newCompanyAdapter = new CompanyAdapter(this);
		originalCompanyAdapter = new ContactsAdapter(this);
		
		separatedAdapter.addSection(getString(R.string.NewCompany), newCompanyAdapter);
		separatedAdapter.addSection(getString(R.string.OriginalCompany), originalCompanyAdapter);
		
		// Both cursors are queried off the UI thread. The adapters are given them only back on the
		// UI thread, because swapping an adapter's cursor redraws the list.
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				//Don't query the cursor(s) if the activity is already finishing.
				if (isFinishing()) {
					return;
				}
				
				String[] projection = new String[] {
						Phone._ID,
						Phone.DISPLAY_NAME,
						Phone.NUMBER,
					};
				// Contacts come sorted by display name; ContactsAdapter.getItemViewType compares
				// each number only with the row just above it.
				final Cursor c = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, Phone.DISPLAY_NAME);
				final Cursor result = queryPortedNumbers();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//Don't change the cursor(s) if the activity is already finishing.
						if (isFinishing()) {
							// The adapters never received these cursors, so they must be closed
							// here or they would stay open.
							c.close();
							result.close();
							return;
						}
						
						// changeCursor closes any cursor the adapter held before.
						newCompanyAdapter.changeCursor(result);
						originalCompanyAdapter.changeCursor(c);
					}
				});
			}
		});		
		lvMain.setAdapter(separatedAdapter);
		CallUtils.showBanner(this, R.id.llListView, R.string.BannerPortabilidad);
		
		interstitialAd = AdLoader.loadInterstitial(this, R.string.InterstitalShowPortNumbers);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Portabilidad", null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cursors are released and databases closed only on a real finish; a plain pause keeps
		// them for when the activity comes back.
		if (isFinishing()) {
			if (newCompanyAdapter != null) {
				newCompanyAdapter.changeCursor(null);
			}
			if (originalCompanyAdapter != null) {
				originalCompanyAdapter.changeCursor(null);
			}
			if (portedNumbersDb != null) {
				portedNumbersDb.close();
			}
			if (companyDb != null) {
				companyDb.close();
			}
		}
	}
	

	
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// The same key used for the saved state carries the change flag to the caller.
		result.putExtra("e_por_num_mod", numbersChanged);
		setResult(RESULT_OK, result);
		finish();
		
		if (numbersChanged) {
			interstitialAd.show();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("e_por_num_mod", numbersChanged);
	}
	
	/**
	 * Queries table "d" of the ported-numbers database for the recorded numbers. Column "b" is
	 * exposed as _id, which CursorAdapter requires, and "d" as the display-name column, so
	 * CompanyAdapter reads them by those names; "c" holds the carrier key.
	 */
	final Cursor queryPortedNumbers() {
		String[] projection = new String[] {
				"b" + " as " + BaseColumns._ID,
				"d" + " as " + Phone.DISPLAY_NAME,
				"c",
			};
		
		return portedNumbersDb.query("d", projection, null, null, null, "d", null);
	}
	
	/**
	 * Reads table "k" once, pairing each row's "k_a" id with its "k_b" label run through the name
	 * resolver; rows with an empty label are skipped. The list is then sorted so the priority
	 * carriers come first in the array's order and the rest follow alphabetically.
	 */
	private List<CompanyEntry> loadCompanies() {
		if (companies == null) {
			companies = new ArrayList<ActPortabilidad.CompanyEntry>();
			Cursor cursor = companyDb.query("k", null, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int colIdIndex = cursor.getColumnIndex("k_a");
						int colLabelIndex = cursor.getColumnIndex("k_b");
						int companyId;
						do {
							companyId = cursor.getInt(colIdIndex);
							if (cursor.getString(colLabelIndex).length() > 0) {
								companies.add(new CompanyEntry(companyId, (carrierNameResolver == null) ? "" : carrierNameResolver.resolve(cursor.getString(colLabelIndex))));
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
			
			//Reorder the companies so that major companies are listed first.
			//ORDERING:
			//1. Telcel
			//2. Movistar
			//3. Iusacell
			//4. Unefon
			//5. Nextel
			//6. Other alphabetical
			Collections.sort(companies, new Comparator<Object>() {
				private String[] priorityCarriers = new String[] {
					"telcel", //$NON-NLS-1$
					"movistar", //$NON-NLS-1$
					"iusacell", //$NON-NLS-1$
					"unefon", //$NON-NLS-1$
					"nextel", //$NON-NLS-1$
				};
				// Both names are lowercased in place before matching, which is why onClick
				// uppercases them for display. The loop checks the priority array in order: if lhs
				// matches entry 1 and rhs matches none, entry 0 fails for both and entry 1 returns
				// -1. If both match the same entry the result is 0.
				@Override
				public int compare(Object lhs, Object rhs) {
					CompanyEntry lhsEntry = (CompanyEntry) lhs;
					CompanyEntry rhsEntry = (CompanyEntry) rhs;
					
					lhsEntry.companyName = lhsEntry.companyName.toLowerCase(Locale.US);
					rhsEntry.companyName = rhsEntry.companyName.toLowerCase(Locale.US);
					
					for (String carrierName : priorityCarriers) {
						if (lhsEntry.companyName.contentEquals(carrierName)) {
							return rhsEntry.companyName.contentEquals(carrierName) ? 0 : -1;
						} else if (rhsEntry.companyName.contentEquals(carrierName)) {
							return 1;
						}
					}
					
					// Neither name is a priority carrier, so plain string order decides.
					return lhsEntry.companyName.compareTo(rhsEntry.companyName);
				}
			});
		}
		return companies;
	}
	
	@Override
	public void onListDialogItemClick(int id, int buttonIndex) {
		switch (id) {
		case R.id.action_select_new_company:
			// The dialog's arguments carry the contact name and number it was opened for, so the
			// fragment is looked up by the tag onClick used to show it.
			Fragment dlgFragment = getSupportFragmentManager().findFragmentByTag("PortabilidadDialog");
			if (dlgFragment != null) {
				String contactName = dlgFragment.getArguments().getString("ecn");
				String phoneNumber = CallUtils.normalizeNumber(dlgFragment.getArguments().getString("epn"));
				List<CompanyEntry> companies = loadCompanies();
				// buttonIndex indexes the cached sorted list, the same one whose names filled the
				// dialog. The carrier id is stored as text in column "c".
				String selectedKey = String.valueOf(companies.get(buttonIndex).companyId);
				
				ContentValues cv = new ContentValues(3);
				cv.put("b", phoneNumber);
				cv.put("c", selectedKey);
				cv.put("d", contactName);
				portedNumbersDb.insert("d", cv);
				
				// Requerying and swapping the cursor shows the new row at once.
				Cursor c = queryPortedNumbers();
				newCompanyAdapter.changeCursor(c);
				
				numbersChanged = true;
			}
			break;
		}
	}
	

	/**
	 * Shared by both adapters. position is stored at bind time so click handlers can move the
	 * cursor back to the row.
	 */
	final class ViewHolder extends ContactNumberLoader.ContactViewHolder {
		int position;
		TextView secondaryText;
		View checkBox;
	}
	
	final class ColumnIndexes {
		int valueColumn;
		int nameColumn;
		int sourceColumn;
	}
	
	private final class CompanyEntry {
		int companyId;
		String companyName;
		
		CompanyEntry(int companyId, String companyName) {
			this.companyId = companyId;
			this.companyName = companyName;
		}
	}
	
	/**
	 * Lists every contact phone number, and a row's click opens the carrier dialog for that
	 * number. Its secondary text adds the carrier NumberNormalizer finds for the number, when
	 * there is one.
	 */
	final class ContactsAdapter extends CursorAdapter implements View.OnClickListener {
		private final int typeNormal = 0;
		private final int typeSeparator = 1;
		private final int typeFooter = 2;
		private final int typeUnused = 3;
		private ContactCache photoLoader;
		private NumberNormalizer numberLookup;
		private ColumnIndexes columnIndexes;

		public ContactsAdapter(Context context) {
			super(context, null);
			numberLookup = new NumberNormalizer(portedNumbersDb, companyDb, context);
			photoLoader = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_number, new ContactNumberLoader(context));
		}
		
		@Override
		public final int getViewTypeCount() {
			// Types run from 0 to 2, so the count is 3.
			return typeUnused;
		}
		
		@Override
		public final int getItemViewType(int position) {
			// getItem moves the adapter's cursor to position. Column indexes are found on the
			// first call and reused, so newView and bindView can read them afterwards.
			Cursor c = (Cursor) getItem(position);
			
			if (columnIndexes == null) {
				columnIndexes = new ColumnIndexes();
				columnIndexes.nameColumn = c.getColumnIndex(Phone.DISPLAY_NAME);
				columnIndexes.valueColumn = c.getColumnIndex(Phone.NUMBER);
			}
			
			String phoneNumber = c.getString(columnIndexes.valueColumn);
			
			// The cursor is stepped back one row to compare numbers and then forward again, so its
			// position is left where the caller had it. PhoneNumberUtils.compare treats
			// differently formatted forms of one number as equal, so the second of two adjacent
			// matching rows gets the separator type.
			if (position > 0) {
				c.moveToPrevious();
				String comparePhoneNumber = c.getString(columnIndexes.valueColumn);
				c.moveToNext();
				
				//Show a separator if the number we are looking at is the same as the one before it.
				if (PhoneNumberUtils.compare(phoneNumber, comparePhoneNumber)) {
					return typeSeparator;
				}
			}
			
			//Show a footer if the number we are looking at is the last row.
			if (getCount() == position + 1) {
				return typeFooter;
			}
			
			return typeNormal;
		}
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view;
			// Separator rows get a bare empty View with no holder, which bindView skips, so a
			// repeated number takes up no visible row.
			if (getItemViewType(cursor.getPosition()) == typeSeparator) {
				view = new View(ActPortabilidad.this);
			} else {				
				view = getLayoutInflater().inflate(R.layout.row_complex_light_iv, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) view.findViewById(R.id.tvText1);
				viewHolder.secondaryText = (TextView) view.findViewById(R.id.tvText2);
				viewHolder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
				view.setTag(viewHolder);
				view.setOnClickListener(this);
				
				if (getItemViewType(cursor.getPosition()) == typeFooter) {
					view.setBackgroundResource(R.drawable.background_states);
				}
			}
			return view;
		}
		
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			if (getItemViewType(cursor.getPosition()) != typeSeparator) {				
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				viewHolder.nameView.setText(cursor.getString(columnIndexes.nameColumn));
				String originalNumber = CallUtils.normalizeNumber(cursor.getString(columnIndexes.valueColumn));
				
				// The carrier name is appended in parentheses only when the lookup returns a
				// non-empty result.
				String lookupResult = numberLookup.lookupCompany(originalNumber, false);
				String normalizedNumber;
				if (!TextUtils.isEmpty(lookupResult)) {
					normalizedNumber = originalNumber + " (" + CallUtils.formatCompanyName(lookupResult) + ")";
				} else {
					normalizedNumber = originalNumber;
				}
				viewHolder.secondaryText.setText(normalizedNumber);
				viewHolder.position = cursor.getPosition();
				
				photoLoader.loadPhoto(originalNumber, viewHolder.photoView);
			}
		}

		@Override 
		public final void onClick(View v) {
			ViewHolder vh = (ViewHolder) v.getTag();
			// The position saved in bindView moves the cursor back to the tapped row.
			Cursor c = (Cursor) getItem(vh.position);
			if (c != null) {
				String contactName = c.getString(columnIndexes.nameColumn);
				String phoneNumber = CallUtils.normalizeNumber(c.getString(columnIndexes.valueColumn));
				
				List<CompanyEntry> companies = loadCompanies();
				ArrayList<String> companyNames = new ArrayList<String>();
				for (CompanyEntry entry : companies) {
					companyNames.add(entry.companyName.toUpperCase(Locale.US));
				}
				
				Bundle args = new Bundle();
				args.putStringArrayList("pList", companyNames);
				args.putInt("title", R.string.PortedTo);
				args.putString("ecn", contactName);
				args.putString("epn", phoneNumber);
				args.putInt("a_id", R.id.action_select_new_company);
				// The arguments set next replace those from newInstance. They carry the contact
				// name and number that onListDialogItemClick reads back.
				ListDialog dialog = ListDialog.newInstance(R.string.PortedTo, R.id.action_select_new_company, companyNames);
				dialog.setArguments(args);
				dialog.show(ActPortabilidad.this.getSupportFragmentManager(), "PortabilidadDialog");
			}		
		}
	}
	
	/**
	 * Lists the recorded numbers from queryPortedNumbers, each with the carrier name looked up
	 * from its key, and a check box that deletes the row.
	 */
	final class CompanyAdapter extends CursorAdapter implements View.OnClickListener {
		private final int typeNormal = 0;
		private final int typeFooter = 1;
		private final int typeUnused = 2;
		private ContactCache photoLoader;
		private ColumnIndexes columnIndexes;
		/**
		 * Caches each carrier key's formatted name, including an empty string when no name is
		 * found, so table "k" is queried once per key rather than on every bind.
		 */
		private SparseArray<String> companyNames = new SparseArray<String>();

		public CompanyAdapter(Context context) {
			super(context, null);
			photoLoader = ContactCache.getInstance(context, new Handler(), R.id.cache_contact_number, new ContactNumberLoader(context));
		}
		
		@Override
		public final int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public final int getItemViewType(int position) {
			//Show a footer if the number we are looking at is the last row.
			if (getCount() == position + 1) {
				return typeFooter;
			}
			
			return typeNormal;
		}
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The cursor comes from queryPortedNumbers, so _id holds column "b" and display_name
			// holds "d".
			if (columnIndexes == null) {
				columnIndexes = new ColumnIndexes();
				columnIndexes.valueColumn = cursor.getColumnIndex(BaseColumns._ID);
				columnIndexes.nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				columnIndexes.sourceColumn = cursor.getColumnIndex("c");
			}
			
			View view = getLayoutInflater().inflate(R.layout.row_complex_light_iv_v, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.tvText1);
			viewHolder.secondaryText = (TextView) view.findViewById(R.id.tvText2);
			viewHolder.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
			viewHolder.checkBox = view.findViewById(R.id.cb);
			viewHolder.checkBox.setOnClickListener(this);
			view.setOnClickListener(this);
			view.setTag(viewHolder);
			
			if (getItemViewType(cursor.getPosition()) == typeFooter) {
				view.setBackgroundResource(R.drawable.background_states);
			}

			return view;
		}
		
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			String contactName = cursor.getString(columnIndexes.nameColumn);
			String originalNumber = CallUtils.normalizeNumber(cursor.getString(columnIndexes.valueColumn));
			// Column "c" was stored as text by onListDialogItemClick and is read back here as an
			// int key.
			int companyKey = cursor.getInt(columnIndexes.sourceColumn);
			
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.nameView.setText(contactName);
			
			String str = companyNames.get(companyKey);
			if (str == null) {
				String[] query = new String[] {
						String.valueOf(companyKey),
					};
				String[] projection = new String[] {
						"k_b",
				};
				Cursor c = companyDb.query("k", projection, "k_a=?", query, null, null); //$NON-NLS-1$
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							str = (carrierNameResolver == null) ? "" : CallUtils.formatCompanyName(carrierNameResolver.resolve(c.getString(0)));
						} else {
							str = ""; //$NON-NLS-1$
						}
					} finally {
						c.close();
					}
				} else {
					str = ""; //$NON-NLS-1$
				}
				companyNames.put(companyKey, str);
			}
			
			String newNumber;
			// For key 7 with no row in "k", the cache holds "" and the row shows only the number.
			// Otherwise the name follows in parentheses.
			if (!TextUtils.isEmpty(str)) {
				newNumber = originalNumber + " (" + str + ")";
			} else {
				newNumber = originalNumber;
			}
			viewHolder.secondaryText.setText(newNumber);
			viewHolder.position = cursor.getPosition();
			
			photoLoader.loadPhoto(originalNumber, viewHolder.photoView);
		}

		@Override 
		public final void onClick(View v) {
			// Only the check box is handled; a tap elsewhere on the row reaches this method with
			// another id and does nothing.
			switch (v.getId()) {
			case R.id.cb:
				// The check box's parent is the inflated row that holds the tag.
				View row = (View) v.getParent();
				ViewHolder vh = (ViewHolder) row.getTag();
				Cursor c = (Cursor) getItem(vh.position);
				String[] whereValues = new String[] {
						c.getString(columnIndexes.valueColumn),
				};
				// Deletes by column "b", the value exposed as _id. It then requeries so the row
				// disappears and marks the change.
				portedNumbersDb.delete("d", "b=?", whereValues);
				Cursor result = queryPortedNumbers();
				newCompanyAdapter.changeCursor(result);
				numbersChanged = true;
				break;
			}			
		}
	}
}

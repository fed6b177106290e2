/*
 * Backs the video library list. Labels sit in one flat list in which some positions are marked as
 * section headers, and a row equal to the no-courses string is shown as an empty placeholder. Each
 * kind of row gets its own layout. In delete mode, item rows within a range tied to the local
 * video directory show a delete button. Confirming a delete removes the video's storage path and
 * asks VideoLibraryActivity to reload. When the video is the one with a saved race, the race
 * preferences are also reset.
 */
package com.cylalin.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.ui.VideoLibraryActivity;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class VideoLibrarySectionedListAdapter extends BaseAdapter implements
		VRConstants {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_EMPTY = 2;

	private ArrayList<String> mData = new ArrayList<String>();
	/**
	 * Positions in mData that are headers; addSectionHeaderItem records the index its label has
	 * just taken.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private LayoutInflater mInflater;

	VRSharedPrefs appPrefs;
	private VideoLibraryActivity videoLibrary;

	/**
	 * This field is static, so the delete flag from the most recent constructor call applies to
	 * every instance.
	 */
	public static boolean mIsDeleteOperation;

	public VideoLibrarySectionedListAdapter(VideoLibraryActivity videoLibrary,
			boolean mIsDeleteOperation) {

		this.mIsDeleteOperation = mIsDeleteOperation;
		this.videoLibrary = videoLibrary;

		mInflater = (LayoutInflater) this.videoLibrary
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		appPrefs = VRSharedPrefs.getSingleInstance(videoLibrary);
	}

	public void addItem(final String item) {
		mData.add(item);

		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final String item) {
		mData.add(item);
		// The header index is the size minus one because the label was appended just before; e.g.
		// a fourth label gets index 3.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {

		// The placeholder check runs first, so the no-courses label is treated as the empty type
		// even at a header position.
		if (mData.get(position).equals(
				videoLibrary.getString(R.string.label_no_courses_available))) {
			return TYPE_EMPTY;
		}

		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Three types let the list recycle views by type, so a recycled view's holder matches the
		// layout of the row it is reused for.
		return 3;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.video_folder_list_item,
						parent, false);

				holder.textView = (TextView) convertView
						.findViewById(R.id.tvFolderName);
				holder.ivDeleteButton = (ImageView) convertView
						.findViewById(R.id.btnDelete);
				holder.ivRightPointingArrow = (ImageView) convertView
						.findViewById(R.id.ivRightPointingArrow);
				break;

			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.section_layout, parent,
						false);

				holder.textView = (TextView) convertView
						.findViewById(R.id.tvSectionName);

				break;

			case TYPE_EMPTY:
				convertView = mInflater.inflate(R.layout.video_library_empty_list_item,
						parent, false);
				holder.textView = (TextView) convertView
						.findViewById(R.id.tvNoCourse);
				break;
			}
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		// Every type fills textView, so this is the one binding shared by all rows; the image
		// views exist only in item rows, hence the type check below.
		holder.textView.setText(mData.get(position));

		if (type == TYPE_ITEM) {
			if (mIsDeleteOperation) {
				// The directory is listed again on every bind of an item row in delete mode.
				ArrayList<String> listFileNames = Utils
						.getVideoListFromDirectory(videoLibrary);

				int totalFiles = listFileNames.size();
				// Delete is offered for positions 1 through the number of local videos, which
				// assumes a header at 0 followed by those videos; e.g. with 3 files, rows 1 to 3
				// get a delete button and later rows keep the arrow.
				if ((position > 0) && (position <= totalFiles)) {
					holder.ivDeleteButton.setVisibility(View.VISIBLE);
					holder.ivRightPointingArrow.setVisibility(View.INVISIBLE);
				} else {
					holder.ivDeleteButton.setVisibility(View.INVISIBLE);
					holder.ivRightPointingArrow.setVisibility(View.VISIBLE);
				}
				// The listener is set on every bind, so a recycled row acts on the position it
				// currently shows.
				holder.ivDeleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The warning path applies only when lastPlayedVideo is non-null,
						// non-empty and equal to this row's label, meaning the video with a
						// pending saved race.
						if ((appPrefs.getAppPrefs().getString("lastPlayedVideo",
								null) != null)
								&& (!appPrefs.getAppPrefs().getString(
										"lastPlayedVideo", null).equals(""))
								&& (appPrefs.getAppPrefs().getString("lastPlayedVideo",
										null).equals(mData.get(position)))) {
							final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									videoLibrary);
							dialogBuilder.setTitle("Attention");
							dialogBuilder
									.setMessage("You have a pending saved race. Do you want to continue deleting the "
											+ mData.get(position));
							dialogBuilder.setCancelable(false);
							dialogBuilder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							dialogBuilder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// recursive delete
											File file = new File(
													CONST_VIDEO_STOREAGE_PATH
															+ mData.get(position));
											// If the path is missing, only an alert is shown, and
											// the list and preferences stay unchanged.
											if (file.exists()) {
												Utils.recursiveDelete(file);
												videoLibrary
														.reloadListAfterVideoDeletion(position);
												// After deletion, the preferences tied to the
												// pending race are reset: repeatVideo is set, stored
												// video info is cleared, the name is removed from
												// the shared run race set and that set is saved
												// under RUNRACEARRAY, and the remote race flag and
												// lastPlayedVideo are reset.
												appPrefs.getAppPrefs()
														.edit()
														.putBoolean(
																"repeatVideo",
																true).commit();
												appPrefs.getAppPrefs()
														.edit()
														.putString(
																"CurrentVideoInformation",
																null).commit();
												// The shared set can be null, so it is checked
												// before anything is removed from it.
												if ((RunRaceAdapter.runRacesArray != null)
														&& (RunRaceAdapter.runRacesArray
																.contains(mData
																		.get(position)))) {
													RunRaceAdapter.runRacesArray
															.remove(mData
																	.get(position));
												}
												appPrefs.getAppPrefs()
														.edit()
														.putStringSet(
																"RUNRACEARRAY",
																RunRaceAdapter.runRacesArray)
														.commit();
												appPrefs.getAppPrefs()
														.edit()
														.putBoolean(
																"isFromRemoteRace",
																false).commit();
												appPrefs.getAppPrefs()
														.edit()
														.putString(
																"lastPlayedVideo",
																"").commit();

											} else {
												Utils.showAlertDialog(
														videoLibrary,
														mData.get(position),
														"File not found on the SD Card.")
														.show();
											}

										}
									});
							dialogBuilder.show();
						} else {

							final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									videoLibrary);
							dialogBuilder.setTitle(mData.get(position));
							dialogBuilder
									.setMessage("Delete Video?");
							dialogBuilder.setCancelable(false);
							dialogBuilder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							dialogBuilder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// recursive delete
											File file = new File(
													CONST_VIDEO_STOREAGE_PATH
															+ mData.get(position));
											// A plain deletion leaves every preference untouched.
											if (file.exists()) {
												Utils.recursiveDelete(file);
												videoLibrary
														.reloadListAfterVideoDeletion(position);
											} else {
												Utils.showAlertDialog(
														videoLibrary,
														mData.get(position),
														"File not found on the SD Card.")
														.show();
											}
										}
									});

							dialogBuilder.show();
						}
					}
				});
			} else {

				// Outside delete mode the row shows only the arrow; any earlier listener stays
				// attached, but its button is hidden.
				holder.ivDeleteButton.setVisibility(View.INVISIBLE);
				holder.ivRightPointingArrow.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView ivDeleteButton;
		private ImageView ivRightPointingArrow;
	}

}

/*
 * Fills ListView rows from FileData items, showing each name, a size in a readable unit and the
 * ListView's checked state. Row views are recycled through a ViewHolder kept in each view's tag,
 * and the four unit format strings are read once in the constructor. setData replaces the whole
 * contents.
 */
package jp.co.alneto.android.packetcapture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileData> {
	private LayoutInflater mInflater;
	private final String fUnitFormatByte;
	private final String fUnitFormatKillo;
	private final String fUnitFormatMega;
	private final String fUnitFormatGiga;

	/**
	 * Binary units; the giga value, 1073741824, still fits in an int.
	 */
	private static final int UNIT_KILO_BYTE = 1024;
	private static final int UNIT_MEGA_BYTE = UNIT_KILO_BYTE * 1024;
	private static final int UNIT_GIGA_BYTE = UNIT_MEGA_BYTE * 1024;

	public FileListAdapter(Context context) {
		// Resource id 0 works because getView inflates its own row layout and never uses
		// ArrayAdapter's default view.
		super(context, 0);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fUnitFormatByte = context.getString(R.string.unit_byte_format);
		fUnitFormatKillo = context.getString(R.string.unit_kilo_byte_format);
		fUnitFormatMega = context.getString(R.string.unit_mega_byte_format);
		fUnitFormatGiga = context.getString(R.string.unit_giga_byte_format);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// Only a new row needs findViewById; the holder is stored as the tag so recycled rows skip
		// those lookups.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.file_list_row, null, false);
			holder = new ViewHolder();
			holder.fileNameTextView = (TextView) view
					.findViewById(R.id.fileNameTextView);
			holder.fileSizeTextView = (TextView) view
					.findViewById(R.id.fileSizeTextView);
			holder.checkedTextView = (CheckedTextView) view
					.findViewById(R.id.checkedTextView);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		FileData item = getItem(position);
		holder.fileNameTextView.setText(item.name);

		// A double keeps the fraction after division: 1536 bytes is not below 1024 but is below
		// 1048576, so it shows as 1.5 with the kilo format. String.format throws if a format
		// string's specifier cannot take a double.
		double size = item.size;
		String format;
		if (size < UNIT_KILO_BYTE) {
			format = fUnitFormatByte;
		} else if (size < UNIT_MEGA_BYTE) {
			format = fUnitFormatKillo;
			size = size / UNIT_KILO_BYTE;
		} else if (size < UNIT_GIGA_BYTE) {
			format = fUnitFormatMega;
			size = size / UNIT_MEGA_BYTE;
		} else {
			format = fUnitFormatGiga;
			size = size / UNIT_GIGA_BYTE;
		}
		holder.fileSizeTextView.setText(String.format(format, size));

		// The parent must be a ListView, or this cast throws ClassCastException.
		holder.checkedTextView.setChecked(((ListView) parent)
				.isItemChecked(position));

		return view;
	}

	/**
	 * ファイルリストを設定する．
	 * 
	 * @param data
	 *            ファイルリスト
	 */
	public void setData(List<FileData> data) {
		// Passing null leaves the adapter empty.
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	/**
	 * 各行の要素
	 */
	static class ViewHolder {
		/**
		 * ファイル名
		 */
		public TextView fileNameTextView;

		/**
		 * ファイルサイズ
		 */
		public TextView fileSizeTextView;

		/**
		 * {@link ListView#isItemChecked(int)}のステータスを反映するビュー
		 */
		public CheckedTextView checkedTextView;
	}
}

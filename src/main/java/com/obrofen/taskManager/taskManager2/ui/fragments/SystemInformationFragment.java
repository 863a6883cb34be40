/*
 * Shows a device status screen with battery level and charge state, used and free space of the
 * data and external storage volumes as two pie charts with labels, a RAM figure and a CPU usage
 * percentage. onCreateView inflates the layout and fills every section once. Battery intents then
 * update the battery section, and a Handler message loop repeats the RAM and CPU reading every
 * three seconds. The battery fields carry the last intent into setBatteryInformation, and
 * lastBusyTicks/lastAllTicks carry the previous /proc/stat totals between CPU readings. onPause
 * stops the receiver and the loop, and onResume starts them again.
 */
package com.obrofen.taskManager.taskManager2.ui.fragments;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.views.PieChartView;
import com.obrofen.taskManager.taskManager2.util.ActivitiesUtil;
import com.obrofen.taskManager.taskManager2.util.PixelConverter;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SystemInformationFragment extends Fragment {

	private ImageView batteryImageView;
	private TextView batteryLevelTextView;
	private String batteryLevel;
	private TextView batteryStatusTextView;
	private String batteryStatus;
	/**
	 * Battery percentage from 0 to 100, not the raw extra; it stays 0 until the first battery
	 * intent arrives.
	 */
	private int batteryRawLevel;

	/**
	 * Root of the inflated layout, set in onCreateView; every display method searches it, so they
	 * all need onCreateView to have run first.
	 */
	private LinearLayout view;

	// used to hold the current percentage of CPU Used by the system processes.
	private String cpuPercent = null;
	// busy (user + nice + system) and all (busy + idle) ticks of the previous /proc/stat reading
	private long lastBusyTicks = 0;
	private long lastAllTicks = 0;

	// amount of time until CPU info updated again.
	public static final long TIME_UPDATE_DELAY = 3000;
	// update CPU information message
	public static final int MSG_UPDATE_CPU = 1;

	/**
	 * Created without a Looper, so it is bound to the thread that builds the fragment (the main
	 * thread) and the refresh can touch views directly.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CPU:
				// setRAMMemoryInfo reaches calculateCPUUsage, which queues its own MSG_UPDATE_CPU;
				// the removeMessages below drops that one and any queued by onResume, so a single
				// refresh stays pending instead of the queue growing each cycle.
				setRAMMemoryInfo();
				// Setup Looping
				removeMessages(MSG_UPDATE_CPU);
				sendMessageDelayed(obtainMessage(MSG_UPDATE_CPU),
						TIME_UPDATE_DELAY);
				break;
			default:
				break;
			}
		}
	};

	private Resources resources;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so view exists when the receiver fires; ACTION_BATTERY_CHANGED
		// is sticky, so the current state arrives soon after registering.
		resources = getResources();
		// Register Battery Information receiver
		this.getActivity().registerReceiver(mBatteryInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		view = (LinearLayout) inflater.inflate(R.layout.fragment_system_info, null);
		
		// Set here as well because onCreateView runs before onActivityCreated and the calls below
		// already read resources.
		resources = view.getResources();
		// On this first call the level and status strings are still null and the percentage is 0,
		// so the labels are empty and the icon keeps the layout's drawable.
		setBatteryInformation();
		setDeviceMemoryCapacityInfo();
		
		// Also starts the three-second refresh loop through calculateCPUUsage.
		setRAMMemoryInfo();

		return view;
	}

	/**
	 * Returns the same receiver object that onActivityCreated and onResume register.
	 */
	public BroadcastReceiver getBatteryReceiver() {
		return mBatteryInfoReceiver;
	}

	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int rawlevel = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer division to a percentage: level 45 on a scale of 50 gives 4500 / 50 =
				// 90%. Missing extras default to 0 and 100, giving 0%.
				int level = (rawlevel * 100) / scale;
				batteryLevel = level + "%";
				
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Stays Unknown for BATTERY_STATUS_UNKNOWN and for any status the switch does not
				// list.
				String statusString = "Unknown";

				switch (status) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
					statusString = "Charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					statusString = "Discharging";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					statusString = "Not Charging";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					statusString = "Full";
					break;
				}

				batteryStatus = statusString;
				// The icon thresholds use the percentage, as shown.
				batteryRawLevel = level;

				setBatteryInformation();
			}
		}
	};

	/**
	 * Looks the three views up on each call, so it depends only on view. The icon uses the first
	 * band the percentage exceeds: 55 is not above 60 but is above 40, so it gets
	 * battery_discharging_060. At 0 no branch matches and the previous image stays.
	 */
	private void setBatteryInformation() {
		batteryLevelTextView = (TextView) view
				.findViewById(R.id.HomeActivityInformation_percentage);
		batteryImageView = (ImageView) view
				.findViewById(R.id.HomeActivityInformation_battery_image);
		batteryStatusTextView = (TextView) view
				.findViewById(R.id.HomeActivityInformation_status);

		batteryLevelTextView.setText(batteryLevel);
		batteryStatusTextView.setText(batteryStatus);
		
		if(batteryRawLevel > 80){
			batteryImageView.setImageDrawable(resources.getDrawable(R.drawable.battery_discharging_100));
		} else if(batteryRawLevel > 60){
			batteryImageView.setImageDrawable(resources.getDrawable(R.drawable.battery_discharging_080));
		} else if(batteryRawLevel > 40){
			batteryImageView.setImageDrawable(resources.getDrawable(R.drawable.battery_discharging_060));
		} else if(batteryRawLevel > 20){
			batteryImageView.setImageDrawable(resources.getDrawable(R.drawable.battery_discharging_040));
		} else if(batteryRawLevel > 0){
			batteryImageView.setImageDrawable(resources.getDrawable(R.drawable.battery_discharging_000));
		}
	}

	/**
	 * Builds both storage sections. Every call adds a new chart at index 0 of its parent, and it
	 * is called once, from onCreateView. Both charts share the colors below: blue for used, green
	 * for free.
	 */
	public void setDeviceMemoryCapacityInfo() {
		final int chartSize = PixelConverter.convertDipsToPixels(
				view.getContext(), 100);
		
		String deviceAvailableInternalMemory = "0";
		String deviceTotalInternalMemory = "0";
		String deviceAvailableSDCardMemory = "0";
		String deviceTotalSDCardMemory = "0";

		long totalSystemMemory = 0;
		long availSystemMemory = 0;
		long totalSDMemory = 0;
		long availableSDMemory = 0;

		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Block size and counts are held as long, so the byte products are computed in 64
			// bits; a 16 GB volume already exceeds the int range.
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();

			totalSystemMemory = totalBlocks * blockSize;
			availSystemMemory = availableBlocks * blockSize;

			deviceAvailableInternalMemory = Formatter.formatFileSize(
					this.getActivity(), availSystemMemory);
			deviceTotalInternalMemory = Formatter.formatFileSize(
					this.getActivity(), totalSystemMemory);

			
			
			// If StatFs rejects a path it throws IllegalArgumentException, caught below. Values
			// not yet reached keep their defaults of 0 and "0", so a failure here shows an empty
			// external chart, and a failure on the data directory zeroes both volumes.
			File sdCardPath = Environment.getExternalStorageDirectory();
			StatFs sdCardStat = new StatFs(sdCardPath.getPath());
			long sdCardBlockSize = sdCardStat.getBlockSize();
			long sdCardTotalBlocks = sdCardStat.getBlockCount();
			long sdCardAvailableBlocks = sdCardStat.getAvailableBlocks();

			totalSDMemory = sdCardTotalBlocks * sdCardBlockSize;
			availableSDMemory = sdCardAvailableBlocks * sdCardBlockSize;

			deviceAvailableSDCardMemory = Formatter.formatFileSize(
					this.getActivity(), availableSDMemory);
			deviceTotalSDCardMemory = Formatter.formatFileSize(
					this.getActivity(), totalSDMemory);

		} catch (IllegalArgumentException x) {
			// no SD Card
		}

		// SD CARD INFORMATION
		double sdCardValues[] = new double[2];
		// Used is total minus available; after a failure both are 0, so both slices are 0.
		double usedSDSpace = totalSDMemory - availableSDMemory;
		sdCardValues[0] = usedSDSpace;
		sdCardValues[1] = availableSDMemory;

		int colors[] = new int[2];
		colors[0] = Color.BLUE;
		colors[1] = Color.GREEN;
		// SD CARD PIE CHART

		LinearLayout sdCardParentView = (LinearLayout) view
				.findViewById(R.id.SDCardParentView);
		PieChartView sdCardChart = new PieChartView(view.getContext(), sdCardValues, colors);
		// Each chart is a square of 100 dp converted to pixels.
		sdCardChart.getView().setLayoutParams(
				new LinearLayout.LayoutParams(chartSize,
						chartSize));

		sdCardParentView.addView(sdCardChart.getView(), 0);

		TextView sdCardInfoAvailableTextView = (TextView) view
				.findViewById(R.id.SysInfo_SDCard_available);
		sdCardInfoAvailableTextView.setText(resources.getString(R.string.free)+" " + deviceAvailableSDCardMemory);

		TextView sdCardInfoTotalTextView = (TextView) view
				.findViewById(R.id.SysInfo_SDCard_total);
		sdCardInfoTotalTextView.setText(resources.getString(R.string.total)+" " + deviceTotalSDCardMemory);

		TextView sdCardUsedTextView = (TextView) view
				.findViewById(R.id.SysInfo_SDCard_used);
		sdCardUsedTextView.setText(resources.getString(R.string.used)+" " + Formatter.formatFileSize(
				this.getActivity(), (totalSDMemory - availableSDMemory)));

		// INTERNAL MEMORY PIE CHART
		double internalMemoryValues[] = new double[2];
		double usedSpace = totalSystemMemory - availSystemMemory;

		internalMemoryValues[0] = usedSpace;

		internalMemoryValues[1] = availSystemMemory;

		LinearLayout systemMemoryParentView = (LinearLayout) view
				.findViewById(R.id.SystemMemoryParentView);
		PieChartView internalMemoryChart = new PieChartView(view.getContext(), internalMemoryValues, colors);
		internalMemoryChart.getView().setLayoutParams(
				new LinearLayout.LayoutParams(chartSize,
						chartSize));

		systemMemoryParentView.addView(internalMemoryChart.getView(), 0);

		TextView systemMemoryInfoAvailableTextView = (TextView) view
				.findViewById(R.id.SysInfo_InternalMem_available);
		systemMemoryInfoAvailableTextView.setText(resources.getString(R.string.free)+" "
				+ deviceAvailableInternalMemory);

		TextView systemMemoryInfoTotalTextView = (TextView) view
				.findViewById(R.id.SysInfo_InternalMem_total);
		systemMemoryInfoTotalTextView.setText(resources.getString(R.string.total)+" "
				+ deviceTotalInternalMemory);

		TextView systemMemoryUsedTextView = (TextView) view
				.findViewById(R.id.SysInfo_InternalMem_used);
		systemMemoryUsedTextView.setText(resources.getString(R.string.used)+" "
				+ Formatter.formatFileSize(this.getActivity(),
						(totalSystemMemory - availSystemMemory)));

	
	}
	
	/**
	 * Takes the percentage from ProcessCollectorUtil.CPU_PERCENT when that shared value is set,
	 * otherwise computes it from the "cpu " line of /proc/stat. It writes the result to the
	 * SysInfo_PhysicalRam_available view and queues the next MSG_UPDATE_CPU. Only these paths
	 * queue it: a missing or short line, or any exception (printed by the catch), queues nothing
	 * from here.
	 */
	private void calculateCPUUsage(){
		try{
		//get CPU info stat
			String[] wantedResults = {"cpu "};
			TextView physicalRamInfoAvailableTextView = (TextView) view
					.findViewById(R.id.SysInfo_PhysicalRam_available);

			if (ProcessCollectorUtil.CPU_PERCENT == null) {
				ArrayList<String> results = ActivitiesUtil
						.readInformationFromLinuxCommands(
								"cat /proc/stat", wantedResults);

				// usage shown as (user + nice + system) * 100 / (user + nice + system + idle) from the "cpu " line,
				// counting the ticks since the previous reading (since boot for the first one)
				if(results != null && results.size() > 0){
					// Splitting on whitespace makes field 0 the "cpu" label and fields 1 to 4 the
					// user, nice, system and idle tick counts.
					String[] lineResult = results.get(0).split("\\s+");

					if (lineResult.length > 4){
						long user = Long.parseLong(lineResult[1]);
						long nice = Long.parseLong(lineResult[2]);
						long system = Long.parseLong(lineResult[3]);
						long idle = Long.parseLong(lineResult[4]);
					
						// For example, user 100, nice 0 and system 50 more than last time give 15000.
						// With idle 300 more the divisor is 450, which shows 33%. Tick counts of a
						// device up for days overflow int once multiplied, so they are long.
						long scaledBusyTicks = ((user + nice + system - lastBusyTicks) * 100);
						cpuPercent = String.valueOf(scaledBusyTicks / (user + nice + system + idle - lastAllTicks));
						// Stores the cumulative totals so the next call measures only the ticks
						// elapsed in between.
						lastBusyTicks = user + nice + system;
						lastAllTicks = lastBusyTicks + idle;
					
						physicalRamInfoAvailableTextView
								.setText("CPU Usage: " + cpuPercent + "%");
						
						// schedule the next refresh
						Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
						mHandler.sendMessageDelayed(msg, TIME_UPDATE_DELAY);
					}
				}
			} else {
				// The shared value is shown as it is, and the tick totals are not updated on this
				// path.
				cpuPercent = ProcessCollectorUtil.CPU_PERCENT;
				physicalRamInfoAvailableTextView
				.setText("CPU Usage: " + ProcessCollectorUtil.CPU_PERCENT + "%");
				// schedule the next refresh
				Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
				mHandler.sendMessageDelayed(msg, TIME_UPDATE_DELAY);
			}
		} catch (Exception exp){
			exp.printStackTrace();
		}
	}

	/**
	 * Reads available memory from ActivityManager and MemTotal from /proc/meminfo and shows
	 * "Memory: available / total MB". It also runs the CPU reading, which keeps the Handler loop
	 * going.
	 */
	public void setRAMMemoryInfo() {

		ActivityManager actManager = (ActivityManager) this.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		
		calculateCPUUsage();
		
		String totalMem = null;
	
		String[] wantedResults = {"MemTotal:"};
		ArrayList<String> results = ActivitiesUtil
				.readInformationFromLinuxCommands(
						"cat /proc/meminfo", wantedResults);

		// take the total value from the returned line
		
		if (results != null && results.size() > 0) {
			String[] lineResult = results.get(0).split("\\s+");

			if (lineResult.length > 1)
				totalMem = lineResult[1];
		}
		// Without a MemTotal line the total label keeps its previous text.
		if(totalMem != null){
		// Both use decimal factors: availMem is in bytes, so 734003200 becomes 734 by integer
		// division, and MemTotal is in kB, so 2048000 becomes 2048.0.
		long availMemory = (memInfo.availMem / 1000000);
		double totalMemory = Double.parseDouble(totalMem) / 1000;

		// The pattern "#" prints whole numbers, rounding any fraction of totalMemory.
		DecimalFormat df = new DecimalFormat("#");

		TextView physicalRamTotalTextView = (TextView) view
				.findViewById(R.id.SysInfo_PhysicalRam_total);
		physicalRamTotalTextView.setText("Memory: " + df.format(availMemory) + " / " + df.format(totalMemory) +"MB");
		}
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public SystemInformationFragment() {
		super();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getActivity().registerReceiver(mBatteryInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// Restarts the loop only if a CPU value was shown before. On first start the reading in
		// onCreateView has already queued a message, and the handler's removeMessages folds the
		// two into one.
		if(cpuPercent != null){
        //Calculate CPU after X seconds
    	Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
		mHandler.sendMessageDelayed(msg, 5000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver and drops pending refreshes, so no updates run while the
		// fragment is paused.
		this.getActivity().unregisterReceiver(mBatteryInfoReceiver);
		mHandler.removeMessages(MSG_UPDATE_CPU);
	}

}

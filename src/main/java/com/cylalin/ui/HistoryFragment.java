/*
 * Shows a summary of stored runs and a bar chart of distance per day. onCreateView reads a JSON
 * list of History records from shared preferences and takes the display unit from the "Distance
 * Unit" argument. loadGraph then fills the total, time and pace text views and builds the chart.
 * Each distance string is converted to the chosen unit, km or miles, before it is summed. Fields
 * are set in order: lstHistory, then distanceUnit/unit/unitDistance, then xAxis inside loadGraph.
 * getYAxisValues and setGraphTitle read xAxis, so setXaxis must run before them.
 */
package com.cylalin.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.outsideinteractive.cylalin.R;
import com.cylalin.constants.VRConstants;
import com.cylalin.model.History;
import com.cylalin.util.VRSharedPrefs;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoryFragment extends Fragment implements VRConstants {
	
	private VRSharedPrefs appPrefs;
	private View parentHolder;
	/**
	 * Null when no history has been saved; otherwise the deserialized records in stored order.
	 */
	private List<History> lstHistory;
	TextView tvTotalDistance, tvTotalTime, tvTotalAveragePace, tvYAxisTitle, tvYAxisLabel, tvGraphTitle;
	/**
	 * Distinct day labels in first-seen order; label i sits at x position i + 1 and is the key for
	 * bar i.
	 */
	List<String> xAxis;
	String distanceUnit = null;
	/**
	 * Singular unit with a leading space, appended directly to the pace text and used in the graph
	 * title.
	 */
	String unit = null;
	String unitDistance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		parentHolder = inflater.inflate(R.layout.fragment_history, container, false);
		
		appPrefs = VRSharedPrefs.getSingleInstance(getActivity().getApplicationContext());
		
		tvTotalDistance = (TextView) parentHolder.findViewById(R.id.tvTotalDistance);
		
		tvTotalTime = (TextView) parentHolder.findViewById(R.id.tvTotalTime);
		
		tvTotalAveragePace = (TextView) parentHolder.findViewById(R.id.tvTotalAveragePace);
		
		tvYAxisTitle = (TextView) parentHolder.findViewById(R.id.tvYAxisTitle);
		
		// Looked up in the hosting activity's layout, not this fragment's view, so the activity
		// must contain this id.
		tvGraphTitle = (TextView) getActivity().findViewById(R.id.tvGraphTitle);
		
		// Must run before loadGraph, which only draws when this leaves a non-empty list.
		setHistoryList();
		
		// The argument must be present, or toLowerCase throws; any value other than "mi" is
		// treated as kilometres.
		distanceUnit = getArguments().getString("Distance Unit").toLowerCase();
		unit = (distanceUnit.equalsIgnoreCase("mi")) ? " Mile" : " km";
		unitDistance = (distanceUnit.equalsIgnoreCase("mi")) ? " Miles" : " km";
		
		loadGraph();
		
		return parentHolder;
	}
	
	private void loadGraph() {
		
		// With no history, nothing is drawn and the text views keep their layout defaults.
		if ((lstHistory != null) && (lstHistory.size() > 0)) {
			
			tvTotalDistance.setText("Total Distance: " + getTotalDistance() + unitDistance);
			
			tvTotalTime.setText("Total Time: " + getTotalTime());

			// getAveragePace returns "m.ss", so replacing the dot gives e.g. "5:06 per Mile".
			tvTotalAveragePace.setText("Average Pace: " + getAveragePace().replace(".", ":") + " per" + unit);
			
			// Shared by the axis labels and the values drawn on bars, so both show at most two
			// decimals.
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
		    numberFormat.setMaximumFractionDigits(2);
		    
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(Color.rgb(165, 42, 42));
			renderer.setDisplayChartValues(true);
			renderer.setChartValuesSpacing(5.5f);
			renderer.setLineWidth(10.5f);
			renderer.setChartValuesTextSize(20);
			
			XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
			multipleRenderer.setLabelFormat(numberFormat);
			renderer.setChartValuesFormat(numberFormat);
			initGraph(multipleRenderer, renderer);
	
			// Fills xAxis, which getYAxisValues and setGraphTitle below depend on.
			setXaxis(multipleRenderer);
			
			float[] yAxisValues = getYAxisValues();
			
			// Axis top is the largest daily total plus 5 of headroom; see getMaxValue.
			multipleRenderer.setYAxisMax(getMaxValue(yAxisValues));
			
			multipleRenderer.setYLabels(15);
			
			tvGraphTitle.setText(setGraphTitle());
			
			CategorySeries barSeries = new CategorySeries("Run");
			for(int i=0; i< yAxisValues.length; i++) {
				barSeries.add("Bar" + (i + 1), yAxisValues[i]);
			}
			
			// The visible x range is 0 to 5 (set in initGraph), so horizontal panning is only
			// enabled when more days exist than fit.
			if (xAxis.size() > 5) {
				multipleRenderer.setPanEnabled(true, false);
			} else {
				multipleRenderer.setPanEnabled(false, false);
			}
		    multipleRenderer.setZoomEnabled(false, false);
	        
			XYMultipleSeriesDataset multipleDataset = new XYMultipleSeriesDataset();
	        multipleDataset.addSeries(barSeries.toXYSeries()); 
	        
	        GraphicalView barChartView = ChartFactory.getBarChartView(getActivity().getApplicationContext(),
	        		multipleDataset, multipleRenderer, BarChart.Type.DEFAULT);
	        
	        LinearLayout layout = (LinearLayout) parentHolder.findViewById(R.id.garphLayout);
	        layout.addView(barChartView);
		}
	}
	
	/*
	 * To get the history list from SharedPreference 
	 */
	private void setHistoryList() {
		Gson gson = new Gson();

		String json = appPrefs.getAppPrefs().getString("List History", null);
		if (json != null) {
			lstHistory = gson.fromJson(json,
					new TypeToken<List<History>>() {
					}.getType());
		}
	}
	
	/**
	 * Parses only a leading "yyyy-MM-dd" prefix of the stored dateTime and reformats it as
	 * day-month abbreviation; returns null if parsing fails.
	 */
	private String getFormattedDate(String date) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM");
		SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date parsedDate;
		String strDate = null;
		try {
			parsedDate = storedFormat.parse(date);
			strDate = dayFormat.format(parsedDate);
		} catch (ParseException e) {
		}
		return strDate;
	}
	
	private void initGraph(XYMultipleSeriesRenderer renderer, XYSeriesRenderer seriesRenderer) {
		renderer.addSeriesRenderer(seriesRenderer);
		
		renderer.setZoomButtonsVisible(false);
        renderer.setShowLegend(false);
        renderer.setShowGridX(true);
        renderer.setShowGridY(true);
        
        renderer.setBarSpacing(3);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setClickEnabled(false);
        renderer.setMarginsColor(Color.argb(0, 255, 255, 255));
        // This later call overrides the white set above, leaving the chart background transparent;
        // the alpha-0 margin colour makes the margins transparent too.
        renderer.setBackgroundColor(Color.TRANSPARENT);
        
        renderer.setBarWidth(100);
        renderer.setLabelsTextSize(20);
        renderer.setLegendTextSize(20);
        renderer.setAxisTitleTextSize(20);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsColor(Color.BLACK);
        renderer.setAxesColor(Color.BLACK);
        renderer.setApplyBackgroundColor(true);
        
        // Zero numeric x labels hides the default numbers, so only the text labels added in
        // setXaxis appear.
        renderer.setXLabels(0);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(3);
        
        renderer.setXAxisMin(0);
        renderer.setXAxisMax(5);
        renderer.setYAxisMin(0);
        
        if (distanceUnit.equalsIgnoreCase("mi")) {
        	tvYAxisTitle.setText("Distance in Miles");
        } else {
        	tvYAxisTitle.setText("Distance in Kilometers");
        }
	}
	
	private void setXaxis(XYMultipleSeriesRenderer renderer) {
		
		xAxis = new ArrayList<String>();
		
		if (lstHistory != null) {
		
			for (int i = 0; i < lstHistory.size(); i++) {
				
				History history = lstHistory.get(i);
				
				String date = history.dateTime;
				
				String formattedDate = getFormattedDate(date);
				
				// Several runs on one day collapse into one label, giving one bar per day.
				if (!xAxis.contains(formattedDate)) {
					xAxis.add(formattedDate);
				}
			}
			
			for (int i = 0; i < xAxis.size(); i++) {
				renderer.addXTextLabel((i + 1), xAxis.get(i));
			}
		}
	}
	
	/**
	 * For each day label, sums every record whose formatted date matches. Example: for a day with
	 * "3.10 km" and "2.00 km" in mile mode, the total is 3.10*0.621371 + 2.00*0.621371 ≈ 3.17. The
	 * result has one entry per xAxis label, in the same order.
	 */
	private float[] getYAxisValues() {
		
		float distance[] = new float[xAxis.size()];
		
		ArrayList<Float> lstDistance = new ArrayList<Float>();
		
		for (int i = 0; i < xAxis.size(); i++) {
			
			float totalDistance = 0;
			
			for (int j = 0; j < lstHistory.size(); j++) {
				
				History history = lstHistory.get(j);
				
				String currentDate = getFormattedDate(history.dateTime);
					
				if (xAxis.get(i).equalsIgnoreCase(currentDate)) {
					
					// Strips the unit text and turns ":" into "." so the remainder parses as a
					// float, e.g. "3:10 km" becomes "3.10".
					String distanceText = history.distance.replace("km", "").replace("mi", "").replace(":", ".").trim();
					
					if (distanceUnit.toLowerCase().equals("mi")) {
						
						// A record without "km" in its distance is taken to be in miles.
						if (history.distance.toLowerCase().contains("km")) {
							totalDistance += getDistanceInMiles(Float.parseFloat(distanceText));
						} else {
							totalDistance += Float.parseFloat(distanceText);
						}
					} else {
						if (history.distance.toLowerCase().contains("km")) {
							totalDistance += Float.parseFloat(distanceText);
						} else {
							totalDistance += getDistanceInKm(Float.parseFloat(distanceText));
						}
					}
				}
			}
			lstDistance.add(totalDistance);
		}
		
		for (int i = 0; i < lstDistance.size(); i++) {
			distance[i] = lstDistance.get(i);
		}
	
		return distance;
	}
	
	/*
	 * To get the Maximum distance value from the series
	 */
	private static float getMaxValue(float[] numbers){  
		
		if (numbers.length > 0) {
		
			float maxValue = numbers[0];  
		
			for(int i = 0; i < numbers.length; i++){  
				if(numbers[i] > maxValue){  
					maxValue = numbers[i];  
				}  
			}
			// Example: daily totals {3.2, 7.5} give an axis maximum of 12.5.
			return maxValue + 5f;
		}
		// Empty input still gives the axis a height of 5.
		return 5f;
	} 
	
	/**
	 * Get the total distance from history data.
	 */
	private String getTotalDistance() {
		float totalDistance = 0;
		
		if (lstHistory != null) {
			
			for (int i = 0; i < lstHistory.size(); i++) {
				
				History history = lstHistory.get(i);
				
				String distanceText = history.distance.replace("km", "").replace("mi", "").replace(":", ".").trim();
				 
				if (distanceUnit.toLowerCase().equals("mi")) {
					
					if (history.distance.toLowerCase().contains("km")) {
						totalDistance += getDistanceInMiles(Float.parseFloat(distanceText));
					} else {
						totalDistance += Float.parseFloat(distanceText);
					}
				} else {
					if (history.distance.toLowerCase().contains("km")) {
						totalDistance += Float.parseFloat(distanceText);
					} else {
						totalDistance += getDistanceInKm(Float.parseFloat(distanceText));
					}
				}
			}
			// Locale.US keeps "." as the decimal separator so setGraphTitle can parse this string
			// back with Float.parseFloat.
			return String.format(Locale.US, "%.2f", totalDistance);
		}
		return String.format(Locale.US, "%.2f", 0f);
	}
	
	private String getTotalTime() {
		
		if (lstHistory != null) {
			
			int hour = 0;
			int min = 0;
			int sec = 0;
			
			for (int i = 0; i < lstHistory.size(); i++) {
				
				History history = lstHistory.get(i);
				
				// Accepts "h:m:s" or "m:s", with an optional "min" suffix; a value with no colon
				// adds nothing.
				String strTime = history.time.replace("min", "").trim();
			
				String timeParts[] = strTime.split(":");
				
				if (timeParts.length > 2) {
					hour = hour + Integer.parseInt(timeParts[0]);
					min = min + Integer.parseInt(timeParts[1]);
					sec = sec + Integer.parseInt(timeParts[2]);
				} else if (timeParts.length > 1) {
					min = min + Integer.parseInt(timeParts[0]);
					sec = sec + Integer.parseInt(timeParts[1]);
				}
			}
			
			// Carries whole minutes out of seconds. Example: sec = 135 gives remainder 15, and
			// (float)(135/60) prints as "2.0", which splits into two parts, so min gains 2 and sec
			// becomes 15.
			if (sec >= 60) {
				int remainder = sec % 60;
				String[] quotientParts = String.valueOf((float) (sec / 60)).split("\\.");
				if (quotientParts.length > 1) {
					int quotient = Integer.parseInt(quotientParts[0]);
					min = min + quotient;
					sec = remainder;
				}
			}
			
			if (min >= 60) {
				int remainder = min % 60;
				String[] quotientParts = String.valueOf((float) (min / 60)).split("\\.");
				if (quotientParts.length > 1) {
					int quotient = Integer.parseInt(quotientParts[0]);
					hour = hour + quotient;
					min = remainder;
				}
			}
			
			// Always zero-padded to two digits per field, e.g. "01:05:09".
			return String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);
		}
		return null;
	}
	
	/**
	 * Averages per-run pace in whole seconds per unit and returns it as "m.ss". Example: runs with
	 * paces "5.06" (306 s) and "6.00" (360 s) give round(666/2) = 333 s, formatted "5.33".
	 */
	private String getAveragePace() {
		
		if (lstHistory != null) {
			float averagePace = 0;
			for (int i = 0; i < lstHistory.size(); i++) {

				History history = lstHistory.get(i);
				
				String distanceText = history.distance.replace("km", "").replace("mi", "").replace(":", ".").trim();
				
				float distance = 0;
				
				if (distanceUnit.toLowerCase().equals("mi")) {
					
					if (history.distance.toLowerCase().contains("km")) {
						distance = Float.parseFloat(distanceText);
						distance = getDistanceInMiles(distance);
					} else {
						distance = Float.parseFloat(distanceText);
					}
				} else {
					if (history.distance.toLowerCase().contains("km")) {
						distance = Float.parseFloat(distanceText);
					} else {
						distance = Float.parseFloat(distanceText);
						distance = getDistanceInKm(distance);
					}
				}
				
				String strPace = calculatePace(String.valueOf(distance), history.time);
				
				String[] paceParts = strPace.split("\\.");
				// Converts calculatePace's "m.ss" back to seconds before summing, e.g. "5.06"
				// becomes 5*60 + 6 = 306.
				averagePace = averagePace + Integer.parseInt(paceParts[0]) * 60 + Integer.parseInt(paceParts[1]);
			}
			
			// If every run has zero pace, for example zero distances, the fixed "00.00" is
			// returned.
			if (averagePace != 0)
				averagePace = Math.round(averagePace / lstHistory.size());
			else
				return "00.00";
			
			return String.format(Locale.US, "%d.%02d", (int) averagePace / 60, (int) averagePace % 60);
		}
		return String.format(Locale.US, "%.2f", 0f);
	}
	
	private float getDistanceInKm(float distance) {
		return (float) (distance * 1.60934);
	}
	
	private float getDistanceInMiles(float distance) {
		return (float) (distance * 0.621371);
	}
	
	/**
	 * Returns pace as "minutes.seconds" per distance unit. Example: distance "5.0" and time "25:30
	 * min" give 1530 s; the pace is round(1530/5) = 306 s, the minutes part is 306/60 = 5.1
	 * truncated to "5", and the seconds part is 306 % 60 = 6 padded to "06", so the result is
	 * "5.06".
	 */
	private String calculatePace(String distance, String time) {
		
		String distanceText = distance.split("\\s+")[0];
		
		String timeText = time.split("\\s+")[0];
		
		float distanceValue = Float.parseFloat(distanceText.replace(":", "."));

		float seconds = 0;
		
		// Three parts are read as h:m:s, two as m:s, and one as plain seconds.
		String timeParts[] = timeText.split(":");
		
		if (timeParts.length > 2) {
			seconds = (Float.parseFloat(timeParts[0])) * 3600;
			
			seconds = seconds + Float.parseFloat(timeParts[1]) * 60;
			seconds = seconds + Float.parseFloat(timeParts[2]);
		} else if (timeParts.length > 1) {
			seconds = (Float.parseFloat(timeParts[0])) * 60;
			seconds = seconds + Float.parseFloat(timeParts[1]);
		} else {
			seconds = Float.parseFloat(timeParts[0]);
		}

		if (distanceValue != 0.0) {

			// pace in whole seconds per distance unit
			double pace = Math.round(seconds / distanceValue);

			double paceMinutes = pace / 60;			
			
			// Splitting the double's text on "." keeps only the whole minutes.
			String[] minuteParts = String.valueOf(paceMinutes).split("\\.");

			double paceSeconds = pace % 60;
		
			String[] secondParts = String.valueOf(paceSeconds).split("\\.");
			
			int wholeSeconds = Integer.parseInt(secondParts[0]);

			secondParts[0] = String.format("%02d", wholeSeconds);

			return minuteParts[0] + "." + secondParts[0];
		}

		// Zero distance would divide by zero, so a fixed "00.00" is returned instead.
		return "00".concat(".").concat("00");
	}
	
	private String setGraphTitle() {
		if (xAxis.size() > 0) {
			String title = null;
			float averageDistance = 0;
			// Average over distinct days, not runs. Example: a total of 12.00 across 3 day labels
			// gives 4.00 per day.
			averageDistance = Float.parseFloat(getTotalDistance()) / xAxis.size();
			if (unit.trim().equalsIgnoreCase("km")) {
				title = xAxis.size() + " Day(s) With An Average Distance Of " + String.format("%.2f", averageDistance) + " " + unit.trim() + " Per Day" ;
			} else {
				title = xAxis.size() + " Day(s) With An Average Distance Of " + String.format("%.2f", averageDistance) + " " 
						+ unit.trim() + "(s) Per Day";
			}
			return title;
		} else {
			return null;
		}
	}
}

/*
 * Binds a list of routes that pass one stop to list rows, showing live arrival estimates or, when
 * a route has none, its next scheduled departures. getView reuses row views through a ViewHolder
 * kept in each view's tag, then fills the row from the Routes at that position. Arrival minutes
 * are split into a first value and a comma-joined rest, and values over an hour are shown as hours
 * and minutes. A notice area appears when the owner stop is the route's final stop. Each
 * visibility and unit label is set again on every bind because recycled rows still carry state
 * from earlier routes.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fenteza.oasa.oasa_pilot224.R;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.Stops;

public class AdapterRoutes extends ArrayAdapter<Routes>{
	private Context context; 
	private List<Routes> values;
	private LayoutInflater mInflater;
	int textViewResourceId;
	/**
	 * The stop whose routes are listed; getView compares its id with each route's last stop, so it
	 * must be non-null for any route that has arrivals.
	 */
	private Stops ownerStop = null;

	public AdapterRoutes(Context context,int textViewResourceId,List<Routes> values,Stops stop) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		this.ownerStop = stop;
		this.textViewResourceId = textViewResourceId;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Routes getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids do not stay with a route if the list changes.
		return position;
	}

	/**
	 * A row is inflated and its children looked up only when no recycled view is given; otherwise
	 * the holder comes back from the tag set here.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Routes rt = values.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(textViewResourceId, null);
			holder = new ViewHolder();
			
			holder.arrival_time = (TextView) convertView.findViewById(R.id.arrival_time);
			holder.first_arrival_time = (TextView) convertView.findViewById(R.id.first_arrival_time);

			holder.line_desc = (TextView) convertView.findViewById(R.id.line_desc);
			holder.line_number = (TextView) convertView.findViewById(R.id.line_number);
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			holder.min = (TextView) convertView.findViewById(R.id.min);
			holder.notice_container = (LinearLayout) convertView.findViewById(R.id.notice_container);
			
			holder.next_departures = (TextView) convertView.findViewById(R.id.next_departures);
			holder.next_departures_label = (TextView) convertView.findViewById(R.id.next_departures_label);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TextView textTv = new TextView(context);
		textTv.setTextColor(Color.BLACK);
		
		textTv.setText(rt.getLINE_CODE()+": "+rt.getROUTE_DESCR());
		if (rt.getRoute_Arrivals().size()>0){
			HashMap<Integer, List<Arrivals>> arrivingRoutesHash = new HashMap<Integer, List<Arrivals>>();
			HashMap<Integer, Arrivals> nextArrivals = new HashMap<Integer, Arrivals>();
			String txt  = "";

			// Every arrival goes under the same key, the route's own id, so the map ends with one
			// list in the route's arrival order and the loop below runs once.
			for (Arrivals arr:rt.getRoute_Arrivals()){
				List<Arrivals> list = arrivingRoutesHash.get(rt.getROUTE_ID());
				if (list==null) {
					list = new ArrayList<Arrivals>();
				}
				list.add(arr);
				arrivingRoutesHash.put(rt.getROUTE_ID(), list);
			}
			boolean firstArrivalTimeOver60 = false;
            boolean nextArrivalTimesOver60 = false;

			for (Integer key : arrivingRoutesHash.keySet()) {
				List<Arrivals> list = arrivingRoutesHash.get(key);
				int i=0;
				// The first arrival fills first_arrival_time and the rest are joined into txt.
				// Values over 60 become hours and remainder minutes: 75 gives 1 and 15, written
				// with the hours_h and minutes_m strings, while exactly 60 stays "60".
				for (Arrivals arr : list) {
					if (i == 0) {
						String val = String.valueOf(arr.getBTime2());
						if (arr.getBTime2()>60){
                            long hours = arr.getBTime2() / 60;
                            long minutes = arr.getBTime2() % 60;
                            val = hours+context.getResources().getString(R.string.hours_h)+" "+minutes+context.getResources().getString(R.string.minutes_m);
							firstArrivalTimeOver60 = true;
                        }
						holder.first_arrival_time.setText(val);
					} else {

						// A separator goes before every following arrival except the first, at i
						// == 1; arrivals 3, 9, 12 give "3" for the first and "9, 12" for txt.
						if (i != 1)
							txt += ", ";

						String val = String.valueOf(arr.getBTime2());
                        if (arr.getBTime2()>60){
                            long hours = arr.getBTime2() / 60;
                            long minutes = arr.getBTime2() % 60;
                            val = hours+context.getResources().getString(R.string.hours_h)+" "+minutes+context.getResources().getString(R.string.minutes_m);
							nextArrivalTimesOver60 = true;
                        }
						txt += val;
					}
					i++;
				}
			}
			// txt is empty when the route has a single arrival, so the row of following arrivals
			// and its labels are hidden.
			if (txt.compareTo("")==0){
			 	holder.arrival_time.setVisibility(View.GONE);
				holder.text1.setVisibility(View.GONE);
				holder.text3.setVisibility(View.GONE);
			}else {
				holder.arrival_time.setVisibility(View.VISIBLE);
				holder.text1.setVisibility(View.VISIBLE);
				holder.text3.setVisibility(View.VISIBLE);
				holder.arrival_time.setText(txt);
			}
			
			// Shows the notice when the last entry of the route's stop list has the owner stop's
			// id; this needs a non-empty stop list.
			if (rt.getRoute_Stops().get(rt.getRoute_Stops().size()-1).getSTOP_ID() == ownerStop.getSTOP_ID() ){
				holder.notice_container.setVisibility(View.VISIBLE);
			}else{
				holder.notice_container.setVisibility(View.GONE);
			}
            // Units are restored on each bind because a recycled row may have had them blanked for
            // an earlier route over 60 minutes.
            holder.min.setText(context.getResources().getString(R.string.min));
            holder.text1.setText(context.getResources().getString(R.string.min));
			holder.first_arrival_time.setVisibility(View.VISIBLE);
            holder.min.setVisibility(View.VISIBLE);
            // The formatted value already carries hour and minute units, so the separate "min"
            // label is cleared.
            if (firstArrivalTimeOver60){
                holder.min.setText("");
            }
            if (nextArrivalTimesOver60){
                holder.text1.setText("");
            }
			holder.next_departures.setVisibility(View.GONE);
			holder.next_departures_label.setVisibility(View.GONE);
		}else{

            // With no live arrivals, every arrival widget is hidden and up to two scheduled
            // departures from getNEXT_DEPARTURES are shown instead.
            holder.min.setText(context.getResources().getString(R.string.min));
            holder.text1.setText(context.getResources().getString(R.string.min));

			holder.arrival_time.setVisibility(View.GONE);
			holder.text1.setVisibility(View.GONE);
			holder.text3.setVisibility(View.GONE);
			holder.first_arrival_time.setVisibility(View.GONE);
            holder.min.setVisibility(View.GONE);
			holder.notice_container.setVisibility(View.GONE);
			holder.next_departures.setVisibility(View.VISIBLE);
			holder.next_departures_label.setVisibility(View.VISIBLE);
			String line="";
			holder.next_departures.setText("");
			if (rt.getNEXT_DEPARTURES() != null && rt.getNEXT_DEPARTURES().size()>0 ){
				Schedules schd1 = rt.getNEXT_DEPARTURES().get(0);
				// A departure run under another line id gets that id in parentheses after its
				// start time; a null line id counts as the same line.
				if (schd1.getLine_id_gr()!=null && rt.getLINE_CODE().compareTo(schd1.getLine_id_gr())!=0){
					line="("+schd1.getLine_id_gr()+")";
				}
				holder.next_departures.setText(schd1.getSde_start1()+line);
			}
			if (rt.getNEXT_DEPARTURES()!= null && rt.getNEXT_DEPARTURES().size()>1 ){
				Schedules schd1 = rt.getNEXT_DEPARTURES().get(1);
				line="";
				if (schd1.getLine_id_gr()!=null && rt.getLINE_CODE().compareTo(schd1.getLine_id_gr())!=0){
					line="("+schd1.getLine_id_gr()+")";
				}
				// The second departure is appended after ", " to the text set from the first.
				holder.next_departures.setText(holder.next_departures.getText()+", "+schd1.getSde_start1()+line);
			}
		}
		
		holder.line_number.setText(rt.getLINE_CODE()+": "+rt.getLINE_DESCR());
		holder.line_desc.setText(rt.getROUTE_DESCR());
		
		return convertView;
	}
	/**
	 * Maps ROUTE_TYPE 1 to the metavash string and 2 to the epistrofh string; any other type
	 * yields "".
	 */
	public String getRouteText(Routes route) {
		String val = "";
		if (route.getROUTE_TYPE() == 1) {
			val = context.getApplicationContext().getResources().getString(R.string.metavash);
		} else if (route.getROUTE_TYPE() == 2) {
			val = context.getApplicationContext().getResources().getString(R.string.epistrofh);
		} else if (route.getROUTE_TYPE() == 2) {
			val = context.getApplicationContext().getResources().getString(R.string.epistrofh);
		}
		return val;
	}
	/**
	 * Holds a row's child views, looked up once and stored in the row's tag; notice_text is never
	 * assigned in this adapter.
	 */
	public static class ViewHolder {
		public TextView arrival_time,first_arrival_time,text3,text1;
		public TextView line_desc;
		public TextView line_number;
		public TextView notice_text;
		public TextView next_departures;
		public TextView next_departures_label;
		public TextView min;
		public LinearLayout notice_container;
	}
}

/*
 * Renders schedule entries as rows of start times, adding the entry's line id when it differs from
 * the line being viewed. Rows with a message get an asterisk, and the next departure gets its own
 * color. The constructor stores the master line and selected line that getView compares against. A
 * ViewHolder kept in each row's tag spares repeated view lookups.
 */
package fenteza.transport.app.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.R;

import java.util.List;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.data.DatabaseManager;

import utils.MyUtils;

public class AdapterScheds extends ArrayAdapter<Schedules> {

	private String TAG = getClass().getSimpleName();
	DatabaseManager db = null;
	MyUtils utils = new MyUtils();
    /**
     * A single field reassigned on every getView call, so it only holds the row currently being
     * bound.
     */
    ViewHolder holder;
	Context context;
	String response;
	int resource;
	MasterLine masterLine;
    List<Schedules> items;
	SearchResults searchResults;
	Location location;
	Lines selectedline;

	public AdapterScheds(Context context,int resource,List<Schedules> items,MasterLine masterline,Lines line) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
		this.masterLine = masterline;
		this.items = items;
		db = DatabaseManager.getInstance(context.getApplicationContext());
		this.selectedline = line;
	}
	
	class ViewHolder{
		public TextView title,subtitle;
		public RelativeLayout relativeLayout;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, null, true);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			// The subtitle id comes from the app's R class, while the title id comes from the
			// SweetAlert library's R.
			holder.subtitle = (TextView) convertView.findViewById(fenteza.oasa.oasa_pilot224.R.id.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String line= "";
		try{
			String masterlinecode = masterLine.getCode();
			// When neither operator flag is set, one leading zero is dropped so "040" compares as
			// "40".
			if (!ApplicationController.isOASTH && masterlinecode != null && masterlinecode.startsWith("0") && !ApplicationController.isOASA){
				masterlinecode=masterlinecode.substring(1,masterlinecode.length());
			}
			//Schedule master lines are not used. Use line data (the user has just selected)
			if (ApplicationController.MasterLinesNotUsedForUI){
				if (selectedline.getLINE_CODE().compareTo(items.get(position).getLine_id_gr())!=0){
					line=" ("+items.get(position).getLine_id_gr()+")";
				}
			} else{
				if (masterlinecode.compareTo(items.get(position).getLine_id_gr())!=0){
				line=" ("+items.get(position).getLine_id_gr()+")";
			 	}
			}
		}catch (Exception e){}
        holder.title.setText(items.get(position).getSde_start1()+line);
		
		if (items.get(position).isHasMessage()){
			holder.title.setText(holder.title.getText()+" *");
		}
		// Both colors are set explicitly because a recycled row may still carry the other one.
		if (items.get(position).isNext()){
			holder.title.setTextColor(context.getResources().getColor(fenteza.oasa.oasa_pilot224.R.color.project_color));
		}else{
			holder.title.setTextColor(context.getResources().getColor(fenteza.oasa.oasa_pilot224.R.color.l_blue));
		}
		return convertView;
	}

}

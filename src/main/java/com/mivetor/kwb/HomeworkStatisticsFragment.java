/*
 * Displays one page of statistics as a vertical list of bar charts, one chart per group of
 * DataCollect records. setDatas turns each group into a BarData of percentage bars and refreshes
 * BarDataAdapter, which styles a BarChart for every bound row. setDatas may be called before
 * onCreateView; the data waits in mDatas, and the adapter created later reads it directly.
 */
package com.mivetor.kwb;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetor.kwb.HomeworkStatisticsActivity.DataCollect;
import com.mivetor.kwb.view.MyValueFormater;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class HomeworkStatisticsFragment extends BaseFragment {

	private RecyclerView.LayoutManager mLayoutManager ;
	private RecyclerView.Adapter       mAdapter ;
	private RecyclerView               mRecyclerView;
	/**
	 * One BarData per chart row; read by the adapter and filled only by setDatas.
	 */
	private ArrayList<BarData> mDatas = new ArrayList<BarData>() ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_students, container, false);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.student_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new BarDataAdapter();
		mRecyclerView.setAdapter(mAdapter);

		mLoadingView = view.findViewById(R.id.loading);
		mEmptyView = view.findViewById(R.id.empty_view);
		// Data set before the view existed is shown, not covered by the empty view.
		mEmptyView.setVisibility(mDatas.isEmpty() ? View.VISIBLE : View.GONE);
		TextView emptyText = (TextView) view.findViewById(R.id.text_empty);
		emptyText.setText("还没有数据,请稍后刷新");
		mContentView = mRecyclerView;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds every chart from scratch. An empty outer list leaves mDatas empty and selects the
	 * empty state. The adapter is null until onCreateView runs, hence the check.
	 */
	public void setDatas(List<List<DataCollect>> datas) {
		mDatas.clear();

		for (List<DataCollect> data : datas) {
			mDatas.add(generateData(data));
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if(mDatas.size() > 0) {
			showContent() ;
		} else {
			showEmpty() ;
		}
	}

	/**
	 * Bars hold whole-number percentages, because the multiplication and division use int
	 * arithmetic before widening to float; for example, 2 correct of 3 gives 200 / 3 = 66. Each
	 * tag is cut to its first four characters for the x-axis label.
	 */
	private BarData generateData(List<DataCollect> data) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		ArrayList<String> tags = new ArrayList<String>();

		// Pad the group with empty placeholder bars up to 4 entries
		for(int i = 0; i < 4 && data.size() < 4; i++) {
			// Placeholders are appended to the caller's list itself, so the group stored in the
			// activity grows as well. Each has an empty tag and a score of -1 * 100 / 1 = -100.
			DataCollect placeholder = new DataCollect();
			placeholder.mTag = "";
			placeholder.mCorrect = -1 ;
			placeholder.mTotal = 1;

			data.add(placeholder);
		}

		for (int i = 0; i < data.size(); i++) {
			float score = data.get(i).mCorrect * 100 / data.get(i).mTotal ;
			entries.add(new BarEntry(score, i));

			String tag = data.get(i).mTag;
			if(tag.length() > 4) {
				tag = tag.substring(0, 4);
			}
			tags.add(tag);
		}

		// One data set per chart, with value labels drawn through MyValueFormater and highlighting
		// turned off.
		BarDataSet set1 = new BarDataSet(entries, "DataSet");
		set1.setValueTextSize(16);
		set1.setBarSpacePercent(35);
		set1.setValueFormatter(new MyValueFormater());
		set1.setColors(ColorTemplate.COLORFUL_COLORS);
		set1.setHighlightEnabled(false);

		ArrayList<BarDataSet> sets = new ArrayList<BarDataSet>();
		sets.add(set1);
		return new BarData(tags, sets);
	}
	
	private class BarDataAdapter extends RecyclerView.Adapter<ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_barchart, parent, false);

			return new ViewHolder(v);
			
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			BarData barData = mDatas.get(position);
			
			holder.chartView.setDrawBarShadow(false);
			holder.chartView.setDrawValueAboveBar(true);
			holder.chartView.setDescription("");
			holder.chartView.setScaleEnabled(false);
			holder.chartView.setDrawGridBackground(false);
			holder.chartView.setExtraTopOffset(30);

			XAxis xAxis = holder.chartView.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setDrawGridLines(false);
			xAxis.setSpaceBetweenLabels(2);
			xAxis.setTextSize(16);

			YAxis leftAxis = holder.chartView.getAxisLeft();
			leftAxis.setLabelCount(5, true);
			leftAxis.setAxisMaxValue(100);
			leftAxis.setAxisMinValue(0);
			leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
			leftAxis.setSpaceTop(15f);
			holder.chartView.getLegend().setEnabled(false);
			leftAxis.setTextSize(16);

			YAxis rightAxis = holder.chartView.getAxisRight();
			rightAxis.setEnabled(false);

			BarDataSet dataSet = barData.getDataSets().get(0);
			dataSet.setValueTextSize(16);

			holder.chartView.setData(barData);
			holder.chartView.invalidate();
			holder.chartView.animateY(800);
		}
		
		@Override
		public int getItemCount() {
			return mDatas.size();
		}
		
	}
	
	/**
	 * Keeps the BarChart found in list_item_barchart, so binding does not search the row view each
	 * time.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
        public BarChart chartView;

        public ViewHolder(View itemView) {
            super(itemView);
            chartView = (BarChart)itemView.findViewById(R.id.chart);
        }
    }

}

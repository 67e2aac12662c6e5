package com.galmetra.util;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmetra.main.SearchResult;
import com.galmetra.models.FavDealer;
import com.garvolix.galmetra.R;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the favourite dealers: name, town and ad count. A tap lists that dealer's ads in
 * SearchResult.
 */
public class FavDealerAdapter extends RecyclerView.Adapter<FavDealerAdapter.DealerHolder> {

    private final List<FavDealer> dealers;
    private final Activity activity;

    public FavDealerAdapter(List<FavDealer> dealers, Activity activity) {
        this.dealers = dealers;
        this.activity = activity;
    }

    static class DealerHolder extends RecyclerView.ViewHolder {
        TextView name, town, ads;

        DealerHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tvDealerName);
            town = (TextView) view.findViewById(R.id.tvDealerTown);
            ads = (TextView) view.findViewById(R.id.tvDealerAds);
        }
    }

    @Override
    public DealerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DealerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_favdealer, parent, false));
    }

    @Override
    public void onBindViewHolder(DealerHolder holder, int position) {
        final FavDealer dealer = dealers.get(position);
        holder.name.setText(dealer.getName());
        holder.town.setText(dealer.getTown());
        holder.ads.setText(activity.getString(R.string.fav_dealer_ads, dealer.getTotalAds()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject search = new JSONObject();
                    search.put("uuid", dealer.getUuid());
                    Intent intent = new Intent(activity, SearchResult.class);
                    intent.putExtra("classname", "FavDealerActivity");
                    intent.putExtra("search_url", search.toString());
                    intent.putExtra("slrDlrNm", dealer.getName());
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dealers.size();
    }
}

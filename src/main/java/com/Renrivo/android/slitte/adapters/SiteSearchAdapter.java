/*
 * Binds site search results into a RecyclerView and runs three network paths through OkHttp.
 * Tapping a row's checkbox flips the item's favourite flag and sends a POST or DELETE to the
 * favourites endpoint. Every outcome of that request then asks the first tapp's web view to run an
 * update_sites tapp action. Tapping the row hides the keyboard, fetches the location's design
 * colour and colour mode, and hands whatever it found to openLocation. openLocation builds the
 * extras Bundle and has SlitteActivity create the site view. One OkHttpClient serves all requests,
 * and only the latest colour request is kept, so a newer row tap cancels an older one.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SiteSearchCheckBox;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.navigation.NormalNavigationManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;
import java.util.List;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteSearchAdapter extends RecyclerView.Adapter<SiteSearchAdapter.ViewHolder> {

    private static final String TAG = SiteSearchAdapter.class.getName();
	/**
	 * Media type for the favourites POST body.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private OkHttpClient mOkHttpClient = new OkHttpClient();
	/**
	 * The most recent colour lookup, kept so a new row tap can cancel it before starting another.
	 */
	private okhttp3.Call mColorCall;
	private Context context;
	private int textColor;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the adapter; openLocation uses it to create the site view from there.
	 */
	private Handler mHandler;
	/**
	 * Read on each bind; setColorMode does not call notifyDataSetChanged, so a change shows only
	 * as rows are bound again.
	 */
	private ColorManager.MODE colorMode = ColorManager.MODE.LIGHT;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
		TextView tvSubtitle;
        LinearLayout llSearchResult;
        ImageView cbCheckBox;
        ImageView ivSiteIcon;

        public ViewHolder(View v) {
            super(v);
            ivSiteIcon = v.findViewById(R.id.site_icon);
            tvTitle = v.findViewById(R.id.tvtitle);
			tvSubtitle = v.findViewById(R.id.tvsubtitle);
            cbCheckBox = v.findViewById(R.id.ivCheckbox);
            llSearchResult = v.findViewById(R.id.llSearchResult);
        }
    }

    private List<SiteSearchCheckBox> allSearchResults;

    public SiteSearchAdapter(Context context, int iTextViewResourceId, List<SiteSearchCheckBox> mAllPreferences)  {
        allSearchResults = mAllPreferences;
        this.context = context;
		textColor = ContextCompat.getColor(context, R.color.text_color_dark);
		mHandler = new Handler();
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    /**
     * The ID is the adapter position, so it follows position rather than the item itself.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return allSearchResults.size();
    }

    public void updateSearchList(List<SiteSearchCheckBox> newListData) {
        SparseArray<View> saSearchResult = new SparseArray<>();
        // The old list object is emptied in place before the field switches to the new one, so any
        // other holder of the old list sees it empty.
        allSearchResults.clear();

        allSearchResults = newListData;
        Log.d(TAG, "array size: " + allSearchResults.size());
        notifyDataSetChanged();
    }

    public void clearSearchList() {
        allSearchResults.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.item_checkbox_sitesearch,parent,false);

        ViewHolder vh = new ViewHolder(rowView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final SiteSearchCheckBox curItem = allSearchResults.get(position);

        holder.tvTitle.setText(curItem.getTitle());

		if (colorMode == ColorManager.MODE.LIGHT) {
			holder.tvTitle.setTextColor(ContextCompat.getColor(context,R.color.text_color_dark));
		}
		else {
			holder.tvTitle.setTextColor(Color.WHITE);
		}
		// isEmpty is also true for null, so a missing subtitle hides the view.
		if (TextUtils.isEmpty(curItem.getSubtitle())) {
			holder.tvSubtitle.setVisibility(View.GONE);
		}
		else {
			holder.tvSubtitle.setText(curItem.getSubtitle());
			if (colorMode == ColorManager.MODE.LIGHT) {
				holder.tvSubtitle.setTextColor(ContextCompat.getColor(context,R.color.account_grey));
				holder.tvSubtitle.setAlpha(1.0f);
			}
			else {
				holder.tvSubtitle.setTextColor(Color.WHITE);
				holder.tvSubtitle.setAlpha(0.7f);
			}
			holder.tvSubtitle.setVisibility(View.VISIBLE);
		}

        final ImageView cbCheckBox = holder.cbCheckBox;
        cbCheckBox.setImageDrawable(curItem.getDrawable());

        // Sends the request for the negated state first, then flips the local flag and redraws
        // without waiting for the server; e.g. isFavourite false sends a POST adding the site and
        // the item becomes true.
        cbCheckBox.setOnClickListener(v -> {
			addSiteToFavourite(!curItem.isFavourite(), curItem.getLocationID());
			curItem.setFavourite(!curItem.isFavourite());
			cbCheckBox.setImageDrawable(curItem.getDrawable());
		});

        if (curItem.getSiteIcon() != null) {
            // Loaded only when an icon is present, with Glide's automatic disk cache and its
            // memory cache both in use.
            Glide.with(context).load(curItem.getSiteIcon()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).into(holder.ivSiteIcon);
        }

        holder.llSearchResult.setOnClickListener(view -> {
			InputMethodManager inputManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			// curItem is captured per bind, so the lookup opens whichever item this row showed
			// when it was tapped.
			getLocationColorInfo(view, curItem);
		});
    }

	public void setColorMode(ColorManager.MODE colorMode) {
		this.colorMode = colorMode;
	}
	
	private void getLocationColorInfo(View view, SiteSearchCheckBox curItem) {
		// Cancelling the earlier call makes its callback see isCanceled and return, so only the
		// last tapped row opens.
		if (mColorCall != null) {
			mColorCall.cancel();
		}

		String url = "https://svc.example/v0.5/" + curItem.getLocationID() + "/locationsettings/raw?fields=design,color,colormode";

		Request request = new Request.Builder().url(url)
				.header("User-Agent", SlitteApp.Companion.getUserAgent())
				.header("Accept", "application/json")
				.header("Content-Type", "application/json")
				.header("Connection", "Keep-Alive")
				.header("Keep-Alive", "timeout=10")
				.build();

		mColorCall = mOkHttpClient.newCall(request);
		mColorCall.enqueue(new Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				// A superseded call ends here; any other failure still opens the location, just
				// without colour data.
				if (call.isCanceled()) {
					return;
				}
				SlitteActivity.getInstance().closeSlidingQRScanner();
				openLocation(view, curItem, null, null);
			}
			@Override
			public void onResponse(okhttp3.Call call, Response response) throws IOException {
				// Both values stay null unless the body parses and contains them, so a non-success
				// response or bad JSON still opens the location uncoloured.
				String color = null;
				Integer colorMode = null;
				try {
					if (response.isSuccessful() && response.body() != null) {
						String responseString = response.body().string();
						JSONObject jsonGet = new JSONObject(responseString);
						if (jsonGet.has("design")) {
							JSONObject designObject = jsonGet.getJSONObject("design");
							if (designObject.has("color")) {
								color = designObject.getString("color");
							}
							if (designObject.has("colorMode")) {
								colorMode = designObject.getInt("colorMode");
							}
						}
					}
				}
				catch (JSONException e) {}
				finally {
					// In finally so the location opens whether parsing succeeded, failed with
					// JSONException or found nothing.
					openLocation(view, curItem, color, colorMode);
				}
			}
		});
	}

	private void openLocation(View view, SiteSearchCheckBox curItem, String colorString, Integer colorMode) {

		Log.d(TAG, "Open searched Location", new LogData().add("siteId", curItem.getSiteID()).add("color", colorString).add("colorMode", colorMode));

		Bundle extras = new Bundle();
		extras.putString("INTENT_EXTRA_TITLE", null);
		extras.putBoolean("INTENT_NOPUSHNOTIFICATION", true);
		extras.putBoolean("INTENT_LOGIN", curItem.isUserKnown());
		extras.putString("TAPP_ID_URL", null);
		extras.putBoolean("BUNDLE_SHOW_ANIMATION_IN", false);
		extras.putBoolean("BUNDLE_SHOW_ANIMATION_OUT", false);
		extras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true);

		extras.putString("INTENT_SITEID", curItem.getSiteID());
		extras.putString("INTENT_EXTRA_URL_EXTERN","https://sites.example/" + curItem.getSiteID());

        if(colorString != null && ! TextUtils.isEmpty(colorString)) {
            // The stored colour gets a leading hash, e.g. "ff0000" becomes "#ff0000".
            extras.putString("INTENT_MAIN_COLOR","#" + colorString);
        }
		
        if (colorMode != null) {
        	// Passed on as text, e.g. colour mode 1 is stored as "1".
        	extras.putString("INTENT_COLOR_MODE", String.valueOf(colorMode));
        }

		SlitteActivity slitteActivityInstance = SlitteActivity.getInstance();
		// These activity calls run on whatever thread called openLocation, while
		// createChaynsSiteView is posted to the handler's looper and runs after messages already
		// queued there.
		slitteActivityInstance.selectFirstTapp();
		slitteActivityInstance.setChaynsSiteViewCreated(true);
		slitteActivityInstance.closeSlidingQRScanner();

		mHandler.postDelayed(() -> SlitteActivity.getInstance().createChaynsSiteView(extras), 0);
	}

    private void addSiteToFavourite(boolean selected, int locationID) {
		Request request;
		// selected true adds with a POST whose body is the id, e.g. 42 gives {"id":42}; false
		// removes with a DELETE carrying the id in the path.
		if (selected) {
			String body = "{\"id\":" + locationID +"}";
			RequestBody requestBody = RequestBody.create(JSON, body);

			request = new Request.Builder()
					.url("https://webapi.example/dataagg/v1.0/favourites/location")
					.header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
					.header("User-Agent", SlitteApp.Companion.getUserAgent())
					.header("Accept", "application/json")
					.header("Content-Type", "application/json")
					.header("Connection", "Keep-Alive")
					.header("Keep-Alive", "timeout=10")
					.post(requestBody)
					.build();
		}
		else {
			String url = "https://webapi.example/dataagg/v1.0/favourites/location/" + locationID;
			request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken())
					.header("User-Agent", SlitteApp.Companion.getUserAgent())
					.header("Accept", "application/json")
					.header("Content-Type", "application/json")
					.header("Connection", "Keep-Alive")
					.header("Keep-Alive", "timeout=10")
					.delete()
					.build();
		}

		mOkHttpClient.newCall(request).enqueue(mFavouriteRequestCallback);
	}

	/**
	 * Shared by both POST and DELETE; success, failure and a null body all end in
	 * sendUpdateSitesTappAction.
	 */
	private Callback mFavouriteRequestCallback = new Callback() {
		@Override
		public void onFailure(okhttp3.Call call, IOException e) {
			Log.d(TAG, e, "favourite request failed");
			sendUpdateSitesTappAction();
		}

		@Override
		public void onResponse(okhttp3.Call call, Response response) {
			try {
				ResponseBody responseBody = response.body();
				if (responseBody == null) {
					Log.d(TAG, "favourite response is null");
					// A null body only triggers a rebind of the current list; the flag already
					// flipped on tap is not rolled back.
					notifyDataSetChanged();
				}
			}
			catch (Exception e) {
				Log.w(TAG, e, "Unhandled error while processing favourite response");
			}
			finally {
				  // In finally so the tapp action fires even when reading the response throws.
				  sendUpdateSitesTappAction();
			}
		}
	};

	private void sendUpdateSitesTappAction() {
		try {
			Uri uri = Uri.parse("https://placeholder.uri?tappAction=update_sites");
			// Only acts when the first tapp's fragment is a NewURLFragment with a live web view;
			// any other case, or any exception, quietly does nothing.
			Fragment tabFragment = NormalNavigationManager.getINSTANCE().getFragmentById(SlitteActivity.getFirstTappId());
			if (!(tabFragment instanceof NewURLFragment)) {
				return;
			}
			ChaynsWebView chaynsWebView = ((NewURLFragment) tabFragment).getWebView();
			if (chaynsWebView == null) {
				return;
			}
			// The URI's tappAction=update_sites query is what the web view's tapp action callback
			// receives.
			chaynsWebView.executeTappActionCallBack(uri);
		}
		catch (Exception e) {
			//nothing to do
		}
	}
}

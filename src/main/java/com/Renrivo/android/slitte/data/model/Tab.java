/*
 * Tab is one menu entry (a "tapp") with its display text, URL, icon, access groups, layout and
 * child entries. It is built in one of four ways: from an API Tapp (recursively for children and
 * the fallback entry), by copying another Tab, from a Parcel, or as a bare or name/text instance.
 * Gson maps the annotated fields and the plain non-transient fields, and skips every transient
 * one. The Parcel form carries only a fixed subset of fields, in a fixed order. Tabs sort by sort
 * id, hasChanged compares the fields shown in the menu, and isTabGroupNotVisible walks the child
 * tree using TabManager's access-group check.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.Renrivo.android.chayns.api.models.Cover;
import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.slitte.manager.TabManager;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab implements Comparable<Tab>, Parcelable
{

	public static final String TAB_INFO = "Info";

	public static final String TAB_CONFIG = "Config";

	public static final String TAB_ABOUT_APP = "About";

	public static final String TAB_SCHEDULER = "Scheduler";
	public static final String TAB_OPEN_BOOKINGS = "OpenBookings";

	public static final String TAB_ACTIVE_CARDS = "ActiveCards";

	public static final String TAB_ACCOUNT = "Account";

	public static final String TAB_ETICKETS = "eTickets";

	public static final String TAB_KIOSK_MODE = "KioskMode";

	public static final String TAB_TABLES = "Tables";
	public static final String TAB_ROOMS = "Rooms";
	public static final String TAB_ARTICLES = "Articles";

	public static final String TAB_ALBUMS = "Albums";
	public static final String TAB_LOCATION = "LocationData";
	/**
	 * Groups TAB_ALBUMS and TAB_LOCATION in one array, so callers can test a tab name against
	 * both.
	 */
	public static final String[] TOBIT_TABS = new String[] { TAB_ALBUMS,
			TAB_LOCATION };

	public static final String TAB_TICKER = "Ticker";

	public static final String TAB_ORDER_NEW = "Tapps69609";

	public static final String SHOW_FRAGMENT = "SHOWFRAGMENT";

	public static final String TAB_MORE = "More";

	public static final int TAB_ID_OPM = -2;

	public static final String TAB_ARGS_TEXT = "TAB_ARGS_TEXT";

	public static final String TAB_ARGS_PARCEL = "TAB_ARGS_PARCEL";

	public static final String TAB_ARGS_URL = "TAB_ARGS_URL";

	public static final String TAB_ARGS_BROWSERS = "TAB_ARGS_BROWSERS";

	public final static String TAB_WITOUT_PROGRESS_BAR = "TAB_WITOUT_PROGRESS_BAR";

	public final static String TAB_WITOUT_BACKGOUND_ICON = "TAB_WITOUT_BACKGOUND_ICON";

	public final static String TAB_WITHOUT_CODES_API = "TAB_WITHOUT_CODES_API";

	public final static String TAB_WITHOUT_LONG_LOAD_TIMEOUT = "TAB_WITHOUT_LONG_LOAD_TIMEOUT";

	public final static String TAB_WITHOUT_ERROR_PAGE = "TAB_WITHOUT_ERROR_PAGE";

	/**
	 * Gson skips transient fields. It maps the annotated fields under their annotation names and
	 * m_type, hideBackgroundIcon, suffixContentUrl, iconBase64, iconUrl and iconStyle under their
	 * own field names.
	 */
	private transient String m_strName = null;
	private transient boolean m_bDisplay = false;

	private transient long m_lTimestamp = 0;
	/**
	 * Sort key used by compareTo; lower values order first.
	 */
	@SerializedName("sortID")
	private int m_iSortId = 0;
	@SerializedName("name")
	private String m_strText = null;
	@SerializedName("url")
	private String m_strUrl = null;
	private transient boolean m_bUrlLoaded = false;
	private transient String m_strBrowser = null;
	@SerializedName("icon")
	private String m_strIcon = null;
	private int m_type = 0;
	private transient String m_strHintText = null;
	private transient boolean m_bIsSelected = false;
	private transient int m_iRssListType = 0;
	private transient boolean m_bShowRSSDate = true;
	private transient String m_strIntroText = null;
	private transient String m_strTappImage = null;
	private transient String m_strHeadline = null;
	/**
	 * Stays -1 when no tapp id has been assigned.
	 */
	@SerializedName("tappID")
	private int m_iTappID = -1;
	/**
	 * Access-group ids for this tab; isOnlyInAdminUAC inspects them, and null means no list was
	 * given.
	 */
	private transient ArrayList<Integer> m_UACIDs = null;
	private transient boolean m_showOnlyAdminMode = false;
	private transient boolean m_loadOnFristShow = false;
	private transient boolean m_isPostURLLoad = false;
	/**
	 * Defaults to true, so tabs from the bare or name/text constructors send the header unless it
	 * is switched off; m_resourceCaching and m_bShowRSSDate default to true the same way.
	 */
	private transient boolean m_isSendAuthenticationHeader = true;
	private transient boolean m_injectHeader = false;
	private transient boolean m_resourceCaching = true;
	/**
	 * Read by getLayoutOptions to build layout options when m_layoutOptions is null.
	 */
	@SerializedName("isExclusiveView")
	private boolean m_isExclusiveTapp;
	private boolean hideBackgroundIcon;

	private transient boolean m_isSubTapp;

	private transient TappLayoutOptions m_layoutOptions;

	private transient SubTapp m_subTapp;

	private transient boolean m_hideTitleImage;

	private transient boolean isChaynsIdTapp;

	/**
	 * Null, not empty, when the source tapp had no child tapps; callers check both null and size.
	 */
	private transient ArrayList<Tab> m_children;

	private transient boolean m_initiallyOpened;
	private transient boolean m_hideFromMenu;
	private transient String m_customUrl;

	private transient int m_SectionType;

	private transient boolean m_requiresLogin;

	private transient Suffix m_suffix;

	private String suffixContentUrl;

	private transient Cover cover;

	/**
	 * Built only by the Tapp constructor, and not copied by the copy constructor or carried
	 * through a Parcel.
	 */
	private transient Tab fallbackTapp;

	private String iconBase64;

	private String iconUrl;

	private Integer iconStyle;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
	 * made to the other. Fields not read here keep their declared defaults: for example, children,
	 * UAC ids, cover and suffix stay null and m_bShowRSSDate stays true.
	 */
	protected Tab(Parcel in) {
		m_strName = in.readString();
		m_bDisplay = in.readByte() != 0;
		m_lTimestamp = in.readLong();
		m_iSortId = in.readInt();
		m_strText = in.readString();
		m_strUrl = in.readString();
		m_bUrlLoaded = in.readByte() != 0;
		m_strBrowser = in.readString();
		m_strIcon = in.readString();
		m_type = in.readInt();
		m_strHintText = in.readString();
		// The writer only emits 0 or 1, so this == 1 test gives the same result as the != 0 tests
		// on the other flags.
		m_bIsSelected = in.readByte() == 1;
		m_iTappID = in.readInt();
		m_isPostURLLoad = in.readByte() == 1;
		m_isSendAuthenticationHeader = in.readByte() == 1;
		m_loadOnFristShow = in.readByte() != 0;
		m_injectHeader = in.readByte() != 0;
		m_isExclusiveTapp = in.readByte() != 0;
		m_isSubTapp = in.readByte() != 0;
		m_resourceCaching = in.readByte() != 0;
		m_layoutOptions = in.readParcelable(TappLayoutOptions.class.getClassLoader());
		isChaynsIdTapp = in.readByte() != 0;
		// The written value may be null, so the cast can yield a null Integer.
		iconStyle = (Integer) in.readSerializable();
	}

	/**
	 * Copies the API model field by field and sets the tab displayed. Child tapps become child
	 * Tabs through recursive calls to this constructor, so the whole subtree is converted at once.
	 */
	public Tab(Tapp tapp){
		this.m_strName = tapp.getInternalName();
		this.m_bDisplay = true;

		this.m_iSortId = tapp.getSortId();
		this.m_strText = tapp.getShowName();
		this.m_strUrl = tapp.getUrl();
		this.m_strIcon = tapp.getIcon();
		this.m_type = tapp.getType();
		this.m_strHintText = tapp.getSubTitle();
		this.m_iRssListType = tapp.getRssDisplayType();
		// Keeps only the image URL, with null when the tapp has no image.
		this.m_strTappImage = tapp.getTappImage()!=null?tapp.getTappImage().getUrl():null;
		this.m_strHeadline = tapp.getTitle();
		this.m_iTappID = tapp.getId();
		this.m_UACIDs = tapp.getUacGroupIds();
		this.m_showOnlyAdminMode = tapp.isShowOnlyInAdminMode();
		this.m_isPostURLLoad = tapp.isPostTobitAccessToken();
		this.m_isSendAuthenticationHeader = tapp.isSendAuthenticationHeader();
		// The tab is exclusive only when layout options exist and their view mode is EXCLUSIVE;
		// otherwise it is false.
		this.m_isExclusiveTapp = tapp.getLayoutOptions()!=null && tapp.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE;
		this.m_bShowRSSDate = tapp.isShowRssDate();
		this.m_requiresLogin = tapp.isRequiresLogin();
		this.m_resourceCaching = tapp.isResourceCaching();
		// The child list is created only for a non-empty tapp list, leaving m_children null
		// otherwise.
		if(tapp.getTapps() != null && tapp.getTapps().size() >0){
			m_children = new ArrayList<>();
			for(int i = 0; i<tapp.getTapps().size(); i++){
				m_children.add(new Tab(tapp.getTapps().get(i)));
			}
		}
		this.m_initiallyOpened = tapp.isInitiallyOpened();
		this.m_hideFromMenu = tapp.isHideFromMenu();
		m_customUrl = tapp.getCustomUrl();
		// Wraps the API layout options in the app's own type; absent options stay null, and
		// getLayoutOptions handles that case.
		this.m_layoutOptions = tapp.getLayoutOptions()!=null?new TappLayoutOptions(tapp.getLayoutOptions()):null;
		this.m_SectionType = tapp.getSectionType();

		this.m_suffix = tapp.getSuffix();
		this.suffixContentUrl = tapp.getSuffixContentUrl();

		this.cover = tapp.getCover();
		// The fallback entry is converted on its own, then its text, icon, name, caching, sort id,
		// auth-header flag, custom URL and RSS-date flag are overwritten with this tab's values.
		// It therefore appears in the menu exactly where and as this tab would.
		if(tapp.getFallbackTapp() != null){
			this.fallbackTapp = new Tab(tapp.getFallbackTapp());
			this.fallbackTapp.setText(m_strText);
			this.fallbackTapp.setIcon(m_strIcon);
			this.fallbackTapp.setName(m_strName);
			this.fallbackTapp.setResourceCaching(m_resourceCaching);
			this.fallbackTapp.setSortId(m_iSortId);
			this.fallbackTapp.setSendAuthenticationHeader(m_isSendAuthenticationHeader);
			this.fallbackTapp.setCustomURL(m_customUrl);
			this.fallbackTapp.setShowRSSDate(m_bShowRSSDate);
		}

		this.iconBase64 = tapp.getIconBase64();
		this.iconUrl = tapp.getIconUrl();
		this.iconStyle = tapp.getIconStyle();

	}

	/**
	 * Leaves every field at its declared default, e.g. tapp id -1 and the auth-header, caching and
	 * RSS-date flags true; Gson uses a no-argument constructor when one exists, so those defaults
	 * hold for deserialized tabs.
	 */
	public Tab()
	{

	}

	public Tab(String strName, String strText)
	{
		m_strName = strName;
		m_strText = strText;
	}

	/*
	 * Copy constructor
	 */
	public Tab(Tab tab)
	{
		// Field-by-field copy that shares list and object references (UAC ids, children, cover,
		// suffix, layout options) with the source. It does not copy the URL-loaded and selected
		// flags, sub-tapp, hide-title-image, fallback, suffix content URL or hideBackgroundIcon.
		m_strName = tab.getName();
		m_bDisplay = tab.isDisplayed();
		m_lTimestamp = tab.getTimestamp();
		m_iSortId = tab.getSortId();
		m_strText = tab.getText();
		m_strUrl = tab.getUrl();
		m_strBrowser = tab.getBrowser();
		m_strIcon = tab.getIcon();
		m_type = tab.getType();
		m_strHintText = tab.getHintText();
		m_iRssListType = tab.getRssDisplayType();
		m_strIntroText = tab.getIntroText();
		m_strTappImage = tab.getTappImage();
		m_strHeadline = tab.getHeadline();
		m_iTappID = tab.getTappID();
		m_UACIDs = tab.getUACIDs();
		m_showOnlyAdminMode = tab.isShowOnlyAdminMode();
		m_loadOnFristShow = tab.loadOnFirstShow();
		m_isPostURLLoad = tab.isLoadPostURL();
		m_isSendAuthenticationHeader = tab.isSendAuthenticationHeader();
		// Recomputed from getLayoutOptions, so a source without layout options passes its own
		// exclusive flag through the synthesized options.
		m_isExclusiveTapp = (tab.getLayoutOptions()!=null && tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE);
		m_isSubTapp = tab.isSubTapp();
		m_resourceCaching = tab.isResourceCaching();
		m_hideFromMenu = tab.isHideFromMenu();
		m_initiallyOpened = tab.isInitiallyOpened();
		m_customUrl = tab.getCustomUrl();
		// getLayoutOptions never returns null, so the copy always holds layout options, even when
		// the source field was null.
		m_layoutOptions = tab.getLayoutOptions();
		m_SectionType = tab.getSectionType();
		isChaynsIdTapp = tab.isChaynsIdTapp();
		cover = tab.getCover();
		m_requiresLogin = tab.requiresLogin();
		m_bShowRSSDate = tab.getShowRSSDate();
		m_injectHeader = tab.isInjectHeader();
		m_children = tab.getChilds();
		m_suffix = tab.getSuffix();

		iconBase64 = tab.getIconBase64();
		iconUrl = tab.getIconUrl();
		iconStyle = tab.getIconStyle();

	}

	public boolean isHideBackgroundIcon() {
		return hideBackgroundIcon;
	}

	public void setHideBackgroundIcon(boolean hideBackgroundIcon) {
		this.hideBackgroundIcon = hideBackgroundIcon;
	}

	// GETTER & SETTER
	public String getName()
	{
		return m_strName;
	}

	public void setName(String strName)
	{
		m_strName = strName;
	}

	public void setDisplayed(boolean bDisplay)
	{
		m_bDisplay = bDisplay;
	}

	public boolean isDisplayed()
	{
		return m_bDisplay;
	}

	public void setRssDisplayType(int iType)
	{
		m_iRssListType = iType;
	}

	public int getRssDisplayType()
	{
		return m_iRssListType;
	}

	public void setTimestamp(long lTimstamp)
	{
		m_lTimestamp = lTimstamp;
	}

	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	public void setSortId(int iSortId)
	{
		m_iSortId = iSortId;
	}

	public int getSortId()
	{
		return m_iSortId;
	}

	public void setText(String strText)
	{
		m_strText = strText;
	}

	public String getText()
	{
		return m_strText;
	}

	public boolean isSelected()
	{
		return m_bIsSelected;
	}

	public void setSelected(boolean bSelected)
	{
		m_bIsSelected = bSelected;
	}

	public String getUrl()
	{
		return m_strUrl;
	}

	public void setUrl(String strUrl)
	{
		m_strUrl = strUrl;
	}

	public boolean isURLHTTPS()
	{
		return m_strUrl != null
				&& m_strUrl.toLowerCase().startsWith("https");
	}

	public void setIcon(String strIcon)
	{
		m_strIcon = strIcon;
	}

	/**
	 * Produces {"TimeStamp": <m_lTimestamp>}, or null if the JSON put throws.
	 */
	public JSONObject toJSONTimestamp()
	{
		try
		{
			JSONObject returnObject = new JSONObject();
			returnObject.put("TimeStamp", m_lTimestamp);
			return returnObject;
		} catch (JSONException e)
		{

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * compares the displayed fields of this tab with the given tab
	 */
	public boolean hasChanged(Tab tab)
	{
		// A null argument counts as unchanged. For text, URL and browser, two empty values (null
		// or "") count as equal, while one empty and one non-empty counts as changed.
		if (tab != null)
		{
			if (!TextUtils.isEmpty(m_strText) && !TextUtils.isEmpty(tab.getText()) && !m_strText.equals(tab.getText()))
			{
				return true;
			}
			else if ( (!TextUtils.isEmpty(m_strText) && TextUtils.isEmpty(tab.getText())) ||
					(TextUtils.isEmpty(m_strText) && !TextUtils.isEmpty(tab.getText()))) {
				return true;
			}

			if (!TextUtils.isEmpty(m_strUrl) && !TextUtils.isEmpty(tab.getUrl()) && !m_strUrl.equals(tab.getUrl()))
			{
				return true;
			} else if ( (!TextUtils.isEmpty(m_strUrl) &&  TextUtils.isEmpty(tab.getUrl())) ||
					(TextUtils.isEmpty(m_strUrl) && !TextUtils.isEmpty(tab.getUrl()))) {
				return true;
			}

			if (!TextUtils.isEmpty(m_strBrowser) && !TextUtils.isEmpty(tab.getBrowser()) && !m_strBrowser.equals(tab.getBrowser()))
			{
				return true;
			} else if ( (!TextUtils.isEmpty(m_strBrowser) &&  TextUtils.isEmpty(tab.getBrowser())) ||
					(TextUtils.isEmpty(m_strBrowser) && !TextUtils.isEmpty(tab.getBrowser()))) {
				return true;
			}

			// When both icons are non-empty, only the icon contents are compared and hint text and
			// headline are never checked. Only when at least one icon is empty does the code test
			// whether exactly one side's hint text or headline is empty, without comparing their
			// contents.
			if (!TextUtils.isEmpty(m_strIcon) && !TextUtils.isEmpty(tab.getIcon()))
			{
				if (!m_strIcon.equals(tab.getIcon()))
				{
					return true;
				}
			} else
			{
				if ( (!TextUtils.isEmpty(m_strIcon) &&  TextUtils.isEmpty(tab.getIcon())) ||
						(TextUtils.isEmpty(m_strIcon) && !TextUtils.isEmpty(tab.getIcon()))) {
					return true;
				}

				if ( (!TextUtils.isEmpty(m_strHintText) &&  TextUtils.isEmpty(tab.getHintText())) ||
						(TextUtils.isEmpty(m_strHintText) && !TextUtils.isEmpty(tab.getHintText()))) {
					return true;
				}

				if ( (!TextUtils.isEmpty(m_strHeadline) &&  TextUtils.isEmpty(tab.getHeadline())) ||
						(TextUtils.isEmpty(m_strHeadline) && !TextUtils.isEmpty(tab.getHeadline()))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int compareTo(Tab another)
	{
		if (another != null)
		{
			// Orders by ascending sort id through the difference: sort ids 3 and 10 give -7, so
			// the first tab sorts first. A null argument compares as equal.
			return m_iSortId - another.getSortId();
		} else
		{
			return 0;
		}
	}

	public String getBrowser()
	{
		return m_strBrowser;
	}

	public void setBrowser(String strBrowser)
	{
		m_strBrowser = strBrowser;
	}

	public String getIcon()
	{
		return m_strIcon;
	}

	public void setUrlLoaded(boolean bUrlLoaded)
	{
		m_bUrlLoaded = bUrlLoaded;
	}

	public boolean isUrlLoaded()
	{
		return m_bUrlLoaded;
	}

	public boolean isSubTapp()
	{
		return m_isSubTapp;
	}

	public void setIsSubTapp(boolean isSubTapp)
	{
		m_isSubTapp = isSubTapp;
	}

	/**
	 * Parcelable factory required by Android; it delegates to the Parcel constructor.
	 */
	public static final Creator<Tab> CREATOR = new Creator<Tab>() {
		@Override
		public Tab createFromParcel(Parcel in) {
			return new Tab(in);
		}

		@Override
		public Tab[] newArray(int size) {
			return new Tab[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_strName);
		dest.writeByte((byte) (m_bDisplay ? 1 : 0));
		dest.writeLong(m_lTimestamp);
		dest.writeInt(m_iSortId);
		dest.writeString(m_strText);
		dest.writeString(m_strUrl);
		dest.writeByte((byte) (m_bUrlLoaded ? 1 : 0));
		dest.writeString(m_strBrowser);
		dest.writeString(m_strIcon);
		dest.writeInt(m_type);
		dest.writeString(m_strHintText);
		dest.writeByte((byte) (m_bIsSelected ? 1 : 0));
		dest.writeInt(m_iTappID);
		dest.writeByte((byte) (m_isPostURLLoad ? 1 : 0));
		dest.writeByte((byte) (m_isSendAuthenticationHeader ? 1 : 0));
		dest.writeByte((byte) (m_loadOnFristShow ? 1 : 0));
		dest.writeByte((byte) (m_injectHeader ? 1 : 0));
		dest.writeByte((byte) (m_isExclusiveTapp ? 1 : 0));
		dest.writeByte((byte) (m_isSubTapp ? 1 : 0));
		dest.writeByte((byte) (m_resourceCaching ? 1 : 0));
		dest.writeParcelable(m_layoutOptions, flags);
		dest.writeByte((byte) (isChaynsIdTapp ? 1 : 0));
		dest.writeSerializable(iconStyle);
	}

	public int getType()
	{
		return m_type;
	}

	public void setType(int iType)
	{
		m_type = iType;
	}

	public String getHintText()
	{
		return m_strHintText;
	}

	public void setHintText(String strHintText)
	{
		m_strHintText = strHintText;
	}

	public boolean getShowRSSDate()
	{
		return m_bShowRSSDate;
	}

	public void setShowRSSDate(boolean bShow)
	{
		m_bShowRSSDate = bShow;
	}

	public void setIntroText(String strText)
	{
		m_strIntroText = strText;
	}

	public String getIntroText()
	{
		return m_strIntroText;
	}

	public void setTappImage(String strImage)
	{
		m_strTappImage = strImage;
	}

	public String getTappImage()
	{
		return m_strTappImage;
	}

	public void setHeadline(String strHeadline)
	{
		m_strHeadline = strHeadline;
	}

	public String getHeadline()
	{
		return m_strHeadline;
	}

	public void setTappID(int iTappID)
	{
		m_iTappID = iTappID;
	}

	public int getTappID()
	{
		return m_iTappID;
	}

	public void setUACIDs(ArrayList<Integer> UACIDs)
	{
		m_UACIDs = UACIDs;
	}

	public ArrayList<Integer> getUACIDs()
	{
		return m_UACIDs;
	}

	public void setShowOnlyAdminMode(boolean showOnlyAdminMode) {
		this.m_showOnlyAdminMode = showOnlyAdminMode;
	}

	public boolean isShowOnlyAdminMode()
	{
		return m_showOnlyAdminMode;
	}

	public void setLoadOnFirstShow(boolean loadOnFirstShow) {
		m_loadOnFristShow = loadOnFirstShow;
	}

	public boolean loadOnFirstShow()
	{
		return m_loadOnFristShow;
	}

	public void setLoadPostURL(boolean loadPostURL) {
		this.m_isPostURLLoad = loadPostURL;
	}

	public boolean isLoadPostURL()
	{
		return m_isPostURLLoad;
	}

	public void setSendAuthenticationHeader(boolean isSendAuthenticationHeader)
	{
		m_isSendAuthenticationHeader = isSendAuthenticationHeader;
	}

	public boolean isSendAuthenticationHeader()
	{
		return m_isSendAuthenticationHeader;
	}

	public void setInjectHeader(boolean injectHeader)
	{
		m_injectHeader = injectHeader;
	}

	public boolean isInjectHeader()
	{
		return m_injectHeader;
	}

	public boolean requiresLogin() {
		return m_requiresLogin;
	}

	public void setRequiresLogin(boolean login) {
		m_requiresLogin = login;
	}

	public boolean isResourceCaching() {return m_resourceCaching;}

	public void setResourceCaching(boolean caching) {m_resourceCaching = caching;}

	public SubTapp getSubTapp()
	{
		return m_subTapp;
	}

	public void setSubTapp(SubTapp subTapp)
	{
		m_subTapp = subTapp;
	}

	public void setHideTitleImage(boolean hideTitleImage)
	{
		this.m_hideTitleImage = hideTitleImage;
	}

	public boolean isHideTitleImage()
	{
		return m_hideTitleImage;
	}

	public ArrayList<Tab> getChilds()
	{
		return m_children;
	}

	public void setChilds(ArrayList<Tab> children)
	{
		m_children = children;
	}

	public boolean isInitiallyOpened()
	{
		return m_initiallyOpened;
	}

	public boolean isHideFromMenu()
	{
		return m_hideFromMenu;
	}

	public boolean isTabGroupNotVisible(ArrayList<Integer> userUACs)
	{
		// ChaynsId tabs and tabs hidden from the menu count as not visible. A tab with no children
		// is always reported visible, returning false.
		if (!isChaynsIdTapp() && !isHideFromMenu()) {
			if (getChilds() != null && getChilds().size() > 0) {
				Boolean isGroupVisible = false;
				// Iterates a snapshot of the child list rather than the live list.
				ArrayList<Tab> children = new ArrayList<>(getChilds());
				for (Tab child : children) {
					// A child makes the group visible only if TabManager allows it for the user's
					// groups and it is not hidden. A leaf child counts at once, and a child group
					// counts only if it is itself visible. Example: children [hidden leaf, allowed
					// leaf] give false, meaning the group is visible.
					if (TabManager.getINSTANCE().isTappUAC(child, userUACs)
							&& !child.isHideFromMenu()) {
						if (child.getChilds() != null && child.getChilds().size() > 0) {
							isGroupVisible = isGroupVisible || !child.isTabGroupNotVisible(userUACs);
						} else {
							isGroupVisible = true;
						}
					}
				}
				return !isGroupVisible;
			}
			return false;
		} else {
			return true;
		}
	}

	public void setCustomURL(String customURL)
	{
		m_customUrl = customURL;
	}

	public String getCustomUrl()
	{
		return m_customUrl;
	}

	public TappLayoutOptions getLayoutOptions() {

		// With no stored options, a new object is built from the exclusive flag on each call, so
		// changes made to the returned object are not kept.
		if(m_layoutOptions == null) {
			return new TappLayoutOptions(m_isExclusiveTapp);
		}

		return m_layoutOptions;

	}

	public void setExclusiveTapp(boolean isExclusiveTapp) {
		this.m_isExclusiveTapp = isExclusiveTapp;
	}

	/**
	 * Sets the hide-from-menu flag from the argument.
	 */
	public void setHiddenFromMenuTapp(boolean isExclusiveTapp) {
		this.m_hideFromMenu = isExclusiveTapp;
	}

	public boolean isOnlyInAdminUAC() {
		// True only for a single UAC id equal to 1 on a GENERAL-section tab that is not limited to
		// admin mode. For example, [1] gives true, while [1, 2] or [2] gives false.
		return m_UACIDs != null
				&& m_UACIDs.size() == 1
				&& m_SectionType == Tapp.SECTION_TYPE.GENERAL.ordinal()
				&& !m_showOnlyAdminMode
				&& m_UACIDs.get(0) == 1;
	}

	public int getSectionType() {
		return m_SectionType;
	}

	public void setSectionType(int SectionType){
		this.m_SectionType = SectionType;
	}

	public Suffix getSuffix() {
		return m_suffix;
	}

	public String getSuffixContentUrl() {
		return suffixContentUrl;
	}

	public boolean isChaynsIdTapp() {
		return isChaynsIdTapp;
	}

	public void setChaynsIdTapp(boolean isChaynsIdTapp) {
		this.isChaynsIdTapp = isChaynsIdTapp;
	}

	public Tab getFallbackTapp() {
		return fallbackTapp;
	}

	public Cover getCover() {
		return cover;
	}

	public void setCover(Cover cover) {
		this.cover = cover;
	}

	public void setSuffix(Suffix suffix)
	{
		m_suffix = suffix;
	}

	public String getIconBase64() {
		return iconBase64;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Null when no icon style was set or deserialized; writeToParcel and the Parcel constructor
	 * keep that null.
	 */
	public Integer getIconStyle() {
		return iconStyle;
	}

	public void setIconStyle(Integer iconStyle) {
		this.iconStyle = iconStyle;
	}
}

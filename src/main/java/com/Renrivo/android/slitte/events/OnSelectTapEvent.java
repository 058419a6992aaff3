package com.Renrivo.android.slitte.events;

/**
 * Event, um nach außen einen Tapp zu selektieren. Dazu benötigt man eine eindeutige Kennung, um den Tapp
 * finden zu können. Diese kann entweder die ID sein, dessen Name, oder der Text der Kachel.
 * Zudem kann man einen String mitgeben, der an den Tapp weitergereicht wird.
 * Über "forceClose" = true wird das Menü geschlossen, um wirklich nur den Tapp anzuzeigen.
 */
public class OnSelectTapEvent {

	/**
	 * Stays null if the constructor gets a null type or a type its switch does not handle, such as
	 * NAME in the tapp-ID constructors.
	 */
	private TapEventType type;

	private String name;
	private String text;

	/**
	 * Defaults to 0 when not set. The name-only constructors use Integer.MIN_VALUE when the name
	 * is not numeric.
	 */
	private int tappID;
	private int position;

	private String params;

	/**
	 * Defaults to true. Only the constructors that take forceClose change it.
	 */
	private boolean menuForceClose = true;

	private boolean onlyNormalTapp;
	private boolean noDefaultSelect;

	/**
	 * Einfachster Konstruktor. Die Art der Suche ist unbekannt, daher wird der Name für alle Kennungen gesetzt.
	 * @param eventName - Der Name des Events
	 * @param params - Übergabeparameter
	 */
	public OnSelectTapEvent(String eventName, String params) {
		this.params = params;
		type = TapEventType.UNKNOWN;
		name = eventName;
		text = eventName;
		// Only optional-sign decimal digits are parsed: "42" gives 42, "-3" gives -3, "abc" gives
		// MIN_VALUE. Digits beyond int range, such as "99999999999", still match, so parseInt
		// throws NumberFormatException.
		tappID = eventName != null && eventName.matches("-?\\d+") ? Integer.parseInt(eventName) : Integer.MIN_VALUE;
		// The search kind is UNKNOWN, so the same number also serves as a position.
		position = tappID;
	}

	/**
	 * @param tappID         tappID nach dem gesucht wird
	 * @param params         Parameter die hinzugefügt werden
	 * @param type           Suchtype von TapEventType
	 * @param onlyNormalTapp True wird nur nach normalen Tapps gesucht (Das müssen Slitter Apps sein, kein oder nur Fremd-Apps)
	 */
	public OnSelectTapEvent(int tappID, String params, TapEventType type,
	                        boolean onlyNormalTapp) {
		this.params = params;
		// With a null type, only params is stored and no search key is set.
		if (type != null) {
			switch (type) {
				case TAPPID:
					this.type = type;
					this.tappID = tappID;
					break;
				case POSITION:
					this.type = type;
					// The tappID argument is used as the position. tappID itself keeps its default
					// of 0.
					this.position = tappID;
					this.onlyNormalTapp = onlyNormalTapp;
					break;
				// There is no break here. It runs into the empty default, so the result is the
				// same. onlyNormalTapp is not stored for FIRSTTAPP.
				case FIRSTTAPP:
					this.type = type;
					this.tappID = tappID;
				default:
			}
		}
	}

	public boolean isSelectFromHistory() {
		return selectFromHistory;
	}

	/**
	 * Only the six-argument constructor sets this. All others leave it false.
	 */
	private boolean selectFromHistory;

	/**
	 * @param tappID         tappID nach dem gesucht wird
	 * @param params         Parameter die hinzugefügt werden
	 * @param type           Suchtype von TapEventType
	 * @param onlyNormalTapp True wird nur nach normalen Tapps gesucht (Das müssen Slitter Apps sein, kein oder nur Fremd-Apps)
	 * @param noDefault      keine Standardauswahl
	 * @param selectFromHistory Tapp aus der History selektieren
	 */
	public OnSelectTapEvent(int tappID, String params, TapEventType type,
	                        boolean onlyNormalTapp, boolean noDefault, boolean selectFromHistory) {
		this.params = params;
		// noDefaultSelect is stored whatever the type is, even a null one.
		this.noDefaultSelect = noDefault;
		this.selectFromHistory = selectFromHistory;
		if (type != null) {
			switch (type) {
				case TAPPID:
					this.type = type;
					this.tappID = tappID;
					break;
				case POSITION:
					this.type = type;
					this.position = tappID;
					this.onlyNormalTapp = onlyNormalTapp;
					break;
				default:
			}
		}
	}

	/**
	 * @param tappID         tappID nach dem gesucht wird
	 * @param params         Parameter die hinzugefügt werden
	 * @param type           Suchtype von TapEventType
	 * @param onlyNormalTapp True wird nur nach normalen Tapps gesucht (Das müssen Slitter Apps sein, kein oder nur Fremd-Apps)
	 * @param noDefault      keine Standardauswahl
	 */
	public OnSelectTapEvent(int tappID, String params, TapEventType type,
	                        boolean onlyNormalTapp, boolean noDefault) {
		this.params = params;
		this.noDefaultSelect = noDefault;
		if (type != null) {
			switch (type) {
				case TAPPID:
					this.type = type;
					this.tappID = tappID;
					break;
				case POSITION:
					this.type = type;
					this.position = tappID;
					this.onlyNormalTapp = onlyNormalTapp;
					break;
				default:
			}
		}
	}

	/**
	 * @param tappID         tappID nach dem gesucht wird
	 * @param params         Parameter die hinzugefügt werden
	 * @param forceClose     Schließt das Menü, so dass wirklich nur der Tapp da ist
	 * @param type           Suchtype von TapEventType
	 * @param onlyNormalTapp True wird nur nach normalen Tapps gesucht (Das müssen Slitter Apps sein, kein oder nur Fremd-Apps)
	 */
	public OnSelectTapEvent(int tappID, String params, boolean forceClose,
	                        TapEventType type, boolean onlyNormalTapp) {
		this.params = params;
		this.menuForceClose = forceClose;
		if (type != null) {
			switch (type) {
				case TAPPID:
					this.type = type;
					this.tappID = tappID;
					break;
				case POSITION:
					this.type = type;
					this.position = tappID;
					this.onlyNormalTapp = onlyNormalTapp;
					break;
				default:
			}
		}
	}


	/**
	 * @param name   Suchstring nach dem gesucht wird
	 * @param params Parameter die hinzugefügt werden
	 * @param type   Suchtype von TapEventType
	 */
	public OnSelectTapEvent(String name, String params, TapEventType type) {
		this.params = params;
		if (type != null) {
			switch (type) {
				// For NAME only name is set and text stays null. TEXT is the reverse.
				case NAME:
					this.type = type;
					this.name = name;
					break;
				case TEXT:
					this.type = type;
					this.text = name;
					break;
				default:
			}
		}
	}

	/**
	 * @param name       Suchstring nach dem gesucht wird
	 * @param params     Parameter die hinzugefügt werden
	 * @param forceClose Schließt das Menü, so dass wirklich nur der Tapp da ist
	 */
	public OnSelectTapEvent(String name, String params, boolean forceClose) {
		this.menuForceClose = forceClose;
		this.params = params;
		type = TapEventType.UNKNOWN;
		this.name = name;
		text = name;
		// Same numeric parsing as the two-argument constructor, including the exception for
		// out-of-range digits.
		tappID = name != null && name.matches("-?\\d+") ? Integer.parseInt(name) : Integer.MIN_VALUE;
		position = tappID;
	}

	/**
	 * @param name       Suchstring nach dem gesucht wird
	 * @param params     Parameter die hinzugefügt werden
	 * @param forceClose Schließt das Menü, so dass wirklich nur der Tapp da ist
	 * @param type       Suchtype von TapEventType
	 */
	public OnSelectTapEvent(String name, String params, boolean forceClose,
	                        TapEventType type) {
		this.params = params;
		this.menuForceClose = forceClose;
		if (type != null) {
			switch (type) {
				case NAME:
					this.type = type;
					this.name = name;
					break;
				case TEXT:
					this.type = type;
					this.text = name;
					break;
				default:
			}
		}
	}

	/**
	 * Only the constructor that starts with the uiChoosen flag sets this.
	 */
	private boolean uiChoosen;

	/**
	 * @param uiChoosen      Tapp wurde über die Oberfläche gewählt
	 * @param tappID         tappID nach dem gesucht wird
	 * @param params         Parameter die hinzugefügt werden
	 * @param type           Suchtype von TapEventType
	 * @param onlyNormalTapp True wird nur nach normalen Tapps gesucht (Das müssen Slitter Apps sein, kein oder nur Fremd-Apps)
	 */
	public OnSelectTapEvent(boolean uiChoosen,int tappID, String params, TapEventType type,
							boolean onlyNormalTapp) {
		this.params = params;
		this.uiChoosen = uiChoosen;
		if (type != null) {
			switch (type) {
				case TAPPID:
					this.type = type;
					this.tappID = tappID;
					break;
				case POSITION:
					this.type = type;
					this.position = tappID;
					this.onlyNormalTapp = onlyNormalTapp;
					break;
				default:
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}


	public int getTappID() {
		return tappID;
	}


	public int getPosition() {
		return position;
	}


	public boolean isMenuForceClose() {
		return menuForceClose;
	}

	public String getParams() {
		return params;
	}

	public TapEventType getType() {
		return type;
	}

	public boolean isOnlyNormalTapp() {
		return onlyNormalTapp;
	}

	public boolean isNoDefaultSelect() {
		return noDefaultSelect;
	}

	public enum TapEventType {
		NAME, TEXT, TAPPID, POSITION, UNKNOWN, FIRSTTAPP
	}

	public boolean isUiChoosen() {
		return uiChoosen;
	}
}

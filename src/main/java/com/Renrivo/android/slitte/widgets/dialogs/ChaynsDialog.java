/*
 * A configurable two-button dialog. Callers store a title, a message, the text, icon and colours
 * of each button, auto-close times, a ColorManager and an extra view through setters. onCreate
 * reads all of these once, so each setter has to be called before the dialog is first shown.
 * onCreate inflates the layout, fills the title and message, gives each button its colours, label
 * and click handler, and starts a countdown timer for a button whose close time is positive. It
 * hides the button row when neither button has content, equalises the button widths once the
 * dialog is shown, and adds the extra view last. dismiss() cancels both timers.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.slitte.widgets.R;

public class ChaynsDialog extends Dialog
{

    public static final int BUTTON_NEGATIVE = 0;
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_CANCEL = -1;
    protected String m_NegativeText;
    protected String m_NegativeIcon;
    protected String m_PositiveText;
    protected String m_PositiveIcon;
    protected View.OnClickListener m_PositiveClickListener;
    protected View.OnClickListener m_NegativeClickListener;
    protected String m_NegativeIconColor;
    protected String m_PositiveIconColor;
    private String m_title;
    /**
     * A value of -1 means no title resource; onCreate uses the id only when it is greater than
     * zero, so 0 counts as unset too.
     */
    private int m_titleID = -1;
    private String m_message;
    private View m_optionalContent;
    protected IconTextView m_itvChaynsDialogPositive;
    protected IconTextView m_itvChaynsDialogNegative;
    protected TextView m_tvChaynsDialogPositive;
    protected TextView m_tvChaynsDialogNegative;
    protected LinearLayout m_llChaynsDialogPositive;
    protected LinearLayout m_llChaynsDialogNegative;
    /**
     * Seconds until the positive button fires by itself; zero or a negative value turns auto-close
     * off.
     */
    protected int m_positiveCloseTime;
    /**
     * Integer.MIN_VALUE marks these four colours as unset. onCreate tests with ">
     * Integer.MIN_VALUE", so every other int, including 0, counts as a chosen colour.
     */
    protected int m_positiveTextColor = Integer.MIN_VALUE;
    protected int m_negativeTextColor = Integer.MIN_VALUE;
    protected int m_positiveBackgroundColor = Integer.MIN_VALUE;
    protected int m_negativeBackgroundColor = Integer.MIN_VALUE;
    protected int m_negativeCloseTime;
    private int m_messageID = -1;
    /**
     * A timer is created only when the matching close time is positive; dismiss() cancels it, so a
     * manual close stops the pending automatic click.
     */
    private CountDownTimer m_positiveCountDown;
    private CountDownTimer m_negativeCountDown;
    private ColorManager m_colorManager;
    private int m_mainColor;


    public ChaynsDialog(Context context)
    {
        super( context );
    }

    public ChaynsDialog(Context context, int theme)
    {
        super( context, theme );
    }

    protected ChaynsDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super( context, cancelable, cancelListener );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Android requires window features to be requested before content is added; moving this
        // below setContentView would throw at runtime.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.chayns_dialog );

        // Without a ColorManager the background defined by the layout stays in place.
        if ( this.getColorManager() != null )
        {
            View view = findViewById( android.R.id.content );
            view.setBackgroundColor( this.getColorManager().getDialogBackground() );
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The new object is replaced at once by the window's own attributes, so only the width
        // changes, making the dialog span the full screen width.
        lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes( lp );

        TextView tvTitle = (TextView) findViewById( R.id.tvChaynsDialogTitle );
        // A non-empty string title takes precedence over the resource id and is parsed as HTML.
        // For example, an empty title with an id of 5 shows resource 5, and an empty title with an
        // id of -1 hides the view.
        if ( m_title != null && !m_title.isEmpty() )
        {
            tvTitle.setVisibility( View.VISIBLE );
            tvTitle.setText( Html.fromHtml( m_title ) );
        }
        else if ( m_titleID > 0 )
        {
            tvTitle.setVisibility( View.VISIBLE );
            tvTitle.setText( m_titleID );
        }
        else
            tvTitle.setVisibility( View.GONE );

        TextView tvMessage = (TextView) findViewById( R.id.tvChaynsDialogMessage );
        if ( this.getColorManager() != null )
        {
            tvTitle.setTextColor( this.getColorManager().getTitle() );
            tvMessage.setTextColor( this.getColorManager().getBodyText() );
        }
        // The message follows the same rule as the title: a non-empty string wins, then a positive
        // resource id, otherwise the view is hidden.
        if ( m_message != null && !m_message.isEmpty() )
        {
            tvMessage.setVisibility( View.VISIBLE );
            tvMessage.setText( Html.fromHtml( m_message ) );
        }
        else if ( m_messageID > 0 )
        {
            tvMessage.setVisibility( View.VISIBLE );
            tvMessage.setText( m_messageID );
        }
        else
            tvMessage.setVisibility( View.GONE );

        LinearLayout llButtonContainer = (LinearLayout) findViewById( R.id.llChaynsDialogButtonContainer );

        m_llChaynsDialogPositive = (LinearLayout) findViewById( R.id.llChaynsDialogPositive );

        // These stay null without a ColorManager, and the null check below then keeps the layout's
        // own button background.
        StateListDrawable slPositiveBackground = null;
        StateListDrawable slNegativeBackground = null;
        if ( this.getColorManager() != null )
        {
            slPositiveBackground = new StateListDrawable();

            PaintDrawable pressedDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            pressedDrawable.setCornerRadius( 6 );
            // A StateListDrawable uses the first entry whose states match. Pressed, selected and
            // disabled are added before plain enabled so that a pressed enabled button gets the
            // inactive colour; if the enabled entry came first, it would match every enabled
            // state.
            slPositiveBackground.addState( new int[] {android.R.attr.state_pressed}, pressedDrawable );

            PaintDrawable selectedDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            selectedDrawable.setCornerRadius( 6 );
            slPositiveBackground.addState( new int[] {android.R.attr.state_selected}, selectedDrawable );

            PaintDrawable disabledDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            disabledDrawable.setCornerRadius( 6 );
            slPositiveBackground.addState( new int[] {-android.R.attr.state_enabled}, disabledDrawable );

            PaintDrawable normalDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundActive() );
            normalDrawable.setCornerRadius( 6 );
            slPositiveBackground.addState( new int[] {android.R.attr.state_enabled}, normalDrawable );

            // The negative button gets its own drawable set, because one drawable instance would
            // share state between the two views.
            slNegativeBackground = new StateListDrawable();

            pressedDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            pressedDrawable.setCornerRadius( 6 );
            slNegativeBackground.addState( new int[] {android.R.attr.state_pressed}, pressedDrawable );

            selectedDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            selectedDrawable.setCornerRadius( 6 );
            slNegativeBackground.addState( new int[] {android.R.attr.state_selected}, selectedDrawable );

            disabledDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundInActive() );
            disabledDrawable.setCornerRadius( 6 );
            slNegativeBackground.addState( new int[] {-android.R.attr.state_enabled}, disabledDrawable );

            normalDrawable = new PaintDrawable( this.getColorManager().getDialogButtonBackgroundActive() );
            normalDrawable.setCornerRadius( 6 );
            slNegativeBackground.addState( new int[] {android.R.attr.state_enabled}, normalDrawable );
        }

        // A custom colour replaces the themed state list with a single flat colour that has no
        // pressed feedback. If neither is set, the layout background remains.
        if ( slPositiveBackground != null && m_positiveBackgroundColor == Integer.MIN_VALUE )
            m_llChaynsDialogPositive.setBackground( slPositiveBackground );
        else if ( m_positiveBackgroundColor > Integer.MIN_VALUE )
        {
            PaintDrawable customDrawable = new PaintDrawable( m_positiveBackgroundColor );
            customDrawable.setCornerRadius( 6 );
            customDrawable.setPadding( 2, 2, 2, 5 );

            m_llChaynsDialogPositive.setBackground( customDrawable );
        }

        // setElevation exists only from API level 21, so older devices get no shadow or offset.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
        {
            m_llChaynsDialogPositive.setElevation( 5 );
            m_llChaynsDialogPositive.setTranslationX( 1 );
            m_llChaynsDialogPositive.setTranslationY( 2 );
        }

        m_itvChaynsDialogPositive = (IconTextView) m_llChaynsDialogPositive.findViewById( R.id.itvChaynsDialogPositive );
        m_tvChaynsDialogPositive = (TextView) m_llChaynsDialogPositive.findViewById( R.id.tvChaynsDialogPositive );
        // A custom text colour colours only the label. It also skips the ColorManager branch, so
        // the icon keeps the layout colour unless an icon colour is given below.
        if ( m_positiveTextColor > Integer.MIN_VALUE )
            m_tvChaynsDialogPositive.setTextColor( m_positiveTextColor );
        else if ( this.getColorManager() != null )
        {
            this.m_itvChaynsDialogPositive.setTextColor( this.getColorManager().getDialogButtonIcon() );
            this.m_tvChaynsDialogPositive.setTextColor( this.getColorManager().getDialogButtonText() );
        }

        // The button is hidden when it has no text and no icon that IconManager recognises. For
        // example, a null text with an icon name IconManager does not know leaves the button GONE.
        if ( (m_PositiveText == null || m_PositiveText.isEmpty()) && (m_PositiveIcon == null || m_PositiveIcon.isEmpty() || !IconManager.getINSTANCE().isIcon( m_PositiveIcon )) )
            m_llChaynsDialogPositive.setVisibility( View.GONE );
        else
        {
            if ( m_PositiveText != null && !m_PositiveText.isEmpty() )
            {
                // With a close time the label shows the starting seconds; text "OK" with close
                // time 5 gives "OK (5 Sek.)".
                m_tvChaynsDialogPositive.setText( m_PositiveText + (m_positiveCloseTime > 0 ? " (" + m_positiveCloseTime + " Sek.)" : "") );
                m_tvChaynsDialogPositive.setVisibility( View.VISIBLE );
            }
            if ( m_PositiveIcon != null && !m_PositiveIcon.isEmpty() )
            {
                if ( IconManager.getINSTANCE().isIcon( m_PositiveIcon ) )
                {
                    m_itvChaynsDialogPositive.setText( IconManager.getINSTANCE().getFontAwesomeIcon( m_PositiveIcon ) );
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse. This colour is set after the ColorManager icon colour, so it
                    // overrides it.
                    if ( m_PositiveIconColor != null )
                        m_itvChaynsDialogPositive.setTextColor( Color.parseColor( m_PositiveIconColor ) );
                    m_itvChaynsDialogPositive.setVisibility( View.VISIBLE );
                }
            }

            m_llChaynsDialogPositive.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The dialog is dismissed first, which also cancels both timers, and then the
                    // caller's listener runs.
                    dismiss();
                    if ( m_PositiveClickListener != null )
                        m_PositiveClickListener.onClick( view );
                }
            });

            if ( this.m_positiveCloseTime > 0 )
            {
                // The timer runs one second longer than the close time. For close time 5 it runs
                // 6000 ms, and a first tick with about 5999 ms left shows 5999 / 1000 = 5, which
                // matches the label set above.
                this.m_positiveCountDown = new CountDownTimer( (this.m_positiveCloseTime + 1) * 1000, 1000 )
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        ChaynsDialog.this.m_tvChaynsDialogPositive.setText( m_PositiveText + " (" + millisUntilFinished / 1000 + " Sek.)" );
                    }

                    @Override
                    public void onFinish()
                    {
                        ChaynsDialog.this.dismiss();

                        // Auto-close goes through the same click listener as a tap, so the
                        // caller's listener receives the button view exactly as it would on a real
                        // click.
                        ChaynsDialog.this.m_llChaynsDialogPositive.callOnClick();
                    }
                }.start();
            }
        }

        // The negative button repeats the positive button's steps; only the bottom padding of the
        // custom background differs.
        m_llChaynsDialogNegative = (LinearLayout) findViewById( R.id.llChaynsDialogNegative );

        if ( slNegativeBackground != null && m_negativeBackgroundColor == Integer.MIN_VALUE )
            m_llChaynsDialogNegative.setBackground( slNegativeBackground );
        else if ( m_negativeBackgroundColor > Integer.MIN_VALUE )
        {
            PaintDrawable customDrawable = new PaintDrawable( m_negativeBackgroundColor );
            customDrawable.setCornerRadius( 6 );
            customDrawable.setPadding( 2, 2, 2, 10 );

            m_llChaynsDialogNegative.setBackground( customDrawable );
        }

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
        {
            m_llChaynsDialogNegative.setElevation( 5 );
            m_llChaynsDialogNegative.setTranslationX( 1 );
            m_llChaynsDialogNegative.setTranslationY( 2 );
        }

        m_itvChaynsDialogNegative = (IconTextView) m_llChaynsDialogNegative.findViewById( R.id.itvChaynsDialogNegative );
        m_tvChaynsDialogNegative = (TextView) m_llChaynsDialogNegative.findViewById( R.id.tvChaynsDialogNegative );
        if ( m_negativeTextColor > Integer.MIN_VALUE )
            m_tvChaynsDialogNegative.setTextColor( m_negativeTextColor );
        else if ( this.getColorManager() != null )
        {
            this.m_itvChaynsDialogNegative.setTextColor( this.getColorManager().getDialogButtonIcon() );
            this.m_tvChaynsDialogNegative.setTextColor( this.getColorManager().getDialogButtonText() );
        }

        if ( (m_NegativeText == null || m_NegativeText.isEmpty()) && (m_NegativeIcon == null || m_NegativeIcon.isEmpty() || !IconManager.getINSTANCE().isIcon( m_NegativeIcon )) )
            m_llChaynsDialogNegative.setVisibility( View.GONE );
        else
        {
            if ( m_NegativeText != null && !m_NegativeText.isEmpty() )
            {

                m_tvChaynsDialogNegative.setText( m_NegativeText + (m_negativeCloseTime > 0 ? " (" + m_negativeCloseTime + " Sek.)" : "") );
                m_tvChaynsDialogNegative.setVisibility( View.VISIBLE );
            }
            if ( m_NegativeIcon != null && !m_NegativeIcon.isEmpty() )
            {
                if ( IconManager.getINSTANCE().isIcon( m_NegativeIcon ) )
                {
                    m_itvChaynsDialogNegative.setText( IconManager.getINSTANCE().getFontAwesomeIcon( m_NegativeIcon ) );
                    if ( m_NegativeIconColor != null )
                        m_itvChaynsDialogNegative.setTextColor( Color.parseColor( m_NegativeIconColor ) );
                    m_itvChaynsDialogNegative.setVisibility( View.VISIBLE );
                }
            }

            m_llChaynsDialogNegative.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                    if ( m_NegativeClickListener != null )
                        m_NegativeClickListener.onClick( view );
                }
            });

            if ( this.m_negativeCloseTime > 0 )
            {
                this.m_negativeCountDown = new CountDownTimer( (this.m_negativeCloseTime + 1) * 1000, 1000 )
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        ChaynsDialog.this.m_tvChaynsDialogNegative.setText( m_NegativeText + " (" + millisUntilFinished / 1000 + " Sek.)" );
                    }

                    @Override
                    public void onFinish()
                    {
                        ChaynsDialog.this.dismiss();

                        ChaynsDialog.this.m_llChaynsDialogNegative.callOnClick();
                    }
                }.start();
            }
        }

        // With no visible button, the empty row is removed and the content gets 50 px of bottom
        // padding instead.
        if ( m_llChaynsDialogPositive.getVisibility() == View.GONE && m_llChaynsDialogNegative.getVisibility() == View.GONE )
        {
            RelativeLayout rlChaynsDialogContent = (RelativeLayout) findViewById( R.id.rlChaynsDialogContent );
            rlChaynsDialogContent.setPadding( 0, 0, 0, 50 );
            llButtonContainer.setVisibility( View.GONE );
        }

        // give both buttons the width of the wider one once they are laid out
        this.setOnShowListener( new OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // A GONE button reports a width of 0, so the zero check leaves the widths alone
                // unless both buttons were laid out. For example, widths of 300 and 200 set the
                // narrower negative button to 300.
                if ( m_llChaynsDialogNegative != null && m_llChaynsDialogPositive != null )
                {
                    int nNegativeWidth = m_llChaynsDialogNegative.getWidth();
                    int nPositiveWidth = m_llChaynsDialogPositive.getWidth();

                    if ( nNegativeWidth != 0 && nPositiveWidth != 0 )
                    {
                        if ( nPositiveWidth > nNegativeWidth )
                        {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_llChaynsDialogNegative.getLayoutParams();
                            lp.width = nPositiveWidth;
                            m_llChaynsDialogNegative.setLayoutParams( lp );
                        }
                        else if ( nPositiveWidth < nNegativeWidth && m_llChaynsDialogNegative.getVisibility() == View.VISIBLE )
                        {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_llChaynsDialogPositive.getLayoutParams();
                            lp.width = nNegativeWidth;
                            m_llChaynsDialogPositive.setLayoutParams( lp );
                        }
                    }
                }
            }
        });

        // The extra view is attached last into its own container, which stays hidden when no view
        // was set.
        if ( m_optionalContent != null )
        {
            RelativeLayout llOptionalContent = (RelativeLayout) findViewById( R.id.rlChaynsDialogOptionalContent );
            llOptionalContent.setVisibility( View.VISIBLE );
            llOptionalContent.addView( m_optionalContent );
        }
    }

    @Override
    public void dismiss()
    {
        // The timers are cancelled after the dialog closes, so no further tick or automatic click
        // reaches a dismissed dialog.
        super.dismiss();
        if ( this.m_positiveCountDown != null )
            this.m_positiveCountDown.cancel();

        if ( this.m_negativeCountDown != null )
            this.m_negativeCountDown.cancel();
    }

    /**
     * The string title is only stored; it is shown as HTML on creation and takes precedence over a
     * title resource id.
     */
    public void setTitle(String title)
    {
        this.m_title = title;
    }

    @Override
    public void setTitle(int titleID)
    {
        // This override only stores the id and does not call the Dialog implementation, so the
        // window title is never set through it.
        this.m_titleID = titleID;
    }

    public void setMessage(String message)
    {
        this.m_message = message;
    }

    /**
     * Only ids greater than zero are shown, and a non-empty string message set with the other
     * overload wins over the id.
     */
    public void setMessage(int messageID)
    {
        this.m_messageID = messageID;
    }

    /**
     * The existing click listener is kept; use the two-argument overload to replace it.
     */
    public void setPositiveButton(String text)
    {
        this.m_PositiveText = text;
    }

    public void setPositiveIcon(String icon)
    {
        this.m_PositiveIcon = icon;
    }

    /**
     * The colour string is parsed by Color.parseColor during onCreate, not here, so an invalid
     * value fails only when the dialog is created.
     */
    public void setPositiveIconColor(String color)
    {
        this.m_PositiveIconColor = color;
    }

    public void setPositiveButton(String text, View.OnClickListener listener)
    {
        this.m_PositiveText = text;
        this.m_PositiveClickListener = listener;
    }

    /**
     * Must be set before the dialog is shown; with null, every colour comes from the layout or
     * from the explicit colour setters.
     */
    public void setColorManager(ColorManager manager)
    {
        this.m_colorManager = manager;
    }

    /**
     * onCreate checks this for null before each themed step, so a missing manager only skips
     * theming.
     */
    protected ColorManager getColorManager()
    {
        return this.m_colorManager;
    }

    public void setNegativeButton(String text)
    {
        this.m_NegativeText = text;
    }

    public void setNegativeIcon(String icon)
    {
        this.m_NegativeIcon = icon;
    }

    public void setNegativeIconColor(String color)
    {
        this.m_NegativeIconColor = color;
    }

    /**
     * Passing null as the listener still lets a click dismiss the dialog.
     */
    public void setNegativeButton(String text, View.OnClickListener listener)
    {
        this.m_NegativeText = text;
        this.m_NegativeClickListener = listener;
    }

    /**
     * Integer.MIN_VALUE means unset, so that value cannot be chosen as an actual colour.
     */
    public void setPositiveTextColor(int nColor)
    {
        this.m_positiveTextColor = nColor;
    }

    public void setNegativeTextColor(int nColor)
    {
        this.m_negativeTextColor = nColor;
    }

    /**
     * Any value other than Integer.MIN_VALUE replaces the themed state list with a flat rounded
     * background.
     */
    public void setPositiveBackgroundColor(int nColor)
    {
        this.m_positiveBackgroundColor = nColor;
    }

    public void setNegativeBackgroundColor(int nColor)
    {
        this.m_negativeBackgroundColor = nColor;
    }

    /**
     * The view is added to the dialog's container during onCreate.
     */
    public void setView(View view)
    {
        this.m_optionalContent = view;
    }

    /**
     * Returns null until onCreate has run, because the field is assigned only there.
     */
    public LinearLayout getPositiveButton()
    {
        return this.m_llChaynsDialogPositive;
    }

    public LinearLayout getNegativeButton()
    {
        return this.m_llChaynsDialogNegative;
    }

    /**
     * Seconds after which the positive button clicks itself; the value also appears in the label
     * as "(n Sek.)".
     */
    public void setPositiveCloseTime(int nSekunden)
    {
        this.m_positiveCloseTime = nSekunden;
    }

    /**
     * The negative button uses the same behaviour. If both close times are positive, both timers
     * run, and the one that finishes first dismisses the dialog and cancels the other.
     */
    public void setNegativeCloseTime(int nSekunden)
    {
        this.m_negativeCloseTime = nSekunden;
    }
}

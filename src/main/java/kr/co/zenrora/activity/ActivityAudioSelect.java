/*
 * Runs the song selection screen of a rhythm game. It lists the songs that DataManager returns,
 * starts ActivityMainGame for the tapped song, shows a delete button on long press, and opens a
 * play-options dialog. On each resume, onResume rebuilds m_myAudio and its thumbnails, and
 * ListAdapter draws each row with the scores stored for the current button-type and level pair.
 * The options dialog passes each choice to DataSaveFile as it is tapped. Its back button then
 * copies the stored values into ActivityMainGame's static fields, into GameData and into the
 * summary images on this screen. GameData's button count and difficulty must be set before
 * setAudioNoteDataFilePath runs, because both are part of the note file names it builds.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.zenrora.activity.ActivityMain.ePLAYER_POSITION;
import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.util.DataSaveFile.CAudioResult;
import kr.co.zenrora.util.DataSaveFile.COptionData;
import kr.co.zenrora.util.DataSaveFile.GameProperties;
import kr.co.zenrora.util.DataSaveFile.eBUTTON_TYPE;
import kr.co.zenrora.util.DataSaveFile.eGAME_PROPERTIES;
import kr.co.zenrora.util.DataSaveFile.eLEVEL_TYPE;
import kr.co.zenrora.vo.AudioInfo;
import kr.co.zenrora.vo.GameData;

//------------------------------------------------------------------------------------------------//
public class ActivityAudioSelect extends Activity
{
    //----------------------------------------------------------------------------------------- //
    public static boolean POPUP_AUDIO_SELECT_OPTION = false;    // for Global
    //----------------------------------------------------------------------------------------- //
    ArrayList<AudioInfo> m_myAudio = new ArrayList<AudioInfo>();
    ListView m_myAudioList = null;
    ListAdapter m_myAudioListAdapter = null;
    /**
     * Holds the row that was last tapped to play, or the row whose purchase button was last
     * pressed; the tap handler and the purchase handler both write it.
     */
    AudioInfo m_PurchaseAudio = null;
    String m_PurchasePID = null;
    /**
     * m_nSelButton and m_nSelLevel are used as the two indices into the per-song result arrays in
     * getView. They are copied from GameProperties in onCreate and again when the options dialog
     * closes, so the rows always show scores for the saved button/level pair.
     */
    int m_nSelButton = 0;
    int m_nSelLevel = 0;
    int m_nSelOrientation = 0;
    /**
     * Non-null only while the options dialog exists. The dialog's back button dismisses it and
     * sets this back to null, and setGameProperties checks it to decide whether to create a new
     * dialog.
     */
    AlertDialog m_dlgGameProperties = null;
    final eSERVICE_TYPE m_eST = eSERVICE_TYPE.eST_DEBUG;
    /**
     * The no-argument Handler binds to the thread that builds this activity, which is the main
     * thread, so message 1 opens the options dialog on the UI thread after the current callback
     * has returned.
     */
    private Handler m_Handler = new Handler()
    {
        public void handleMessage( android.os.Message msg )
        {
            // process incoming messages here
            switch( msg.what )
            {
            case 1 :
                // setGameProperties reads POPUP_AUDIO_SELECT_OPTION to leave out the click sound
                // when the dialog opens by itself, so the flag has to be cleared after this call
                // and not before it.
                setGameProperties();
                POPUP_AUDIO_SELECT_OPTION = false;
                break;
            }
        }
    };
    /**
     * Stays true while the "need audio" notice is up. It is reset only by that notice's button, so
     * later resumes do not open a second copy of the notice.
     */
    boolean m_isDialog = false;
    /**
     * Local sound ids. SoundPoolPlay maps them to ActivityMain's sound ids, and any other value
     * plays nothing.
     */
    private final int SP_CLICK = 0;
    private final int SP_CHECK = 1;
    //----------------------------------------------------------------------------------------- //
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.audioselect );
        //--------------------------------------------------------------------------------------- //
        // Init audio data
        GameData.initialize( 0 );
        //--------------------------------------------------------------------------------------- //
        // Update player position
        ActivityMain.getActivity().setPlayerPosition( ePLAYER_POSITION.ePLAYERPOS_AUDIO_SELECT );
        //--------------------------------------------------------------------------------------- //
        // reload gameproperties
        GameProperties gp = DataSaveFile.getInstance().getGameProperties();
        // The selection is cached in fields because getView and setAudioNoteDataFilePath read it
        // later, after the options dialog may have changed GameProperties.
        m_nSelButton = gp.m_nButtonType;
        m_nSelLevel = gp.m_nLevelType;
        m_nSelOrientation = gp.m_nOrientationType;
        InitPlayOption();
        // Only the BUTTON_3 ordinal gives 3 buttons; every other stored value, including an
        // out-of-range one, gives 5.
        if( eBUTTON_TYPE.BUTTON_3.ordinal() == m_nSelButton )
        {
            GameData.setM_nBtnCount( 3 );
        }
        else
        {
            GameData.setM_nBtnCount( 5 );
        }
        // Easy gives 'E' and normal gives 'N'; any other value falls through to 'H'. For example,
        // a stored level of 1 gives 'N', and the note files then end in "N.xne" and "N.xnt".
        if( eLEVEL_TYPE.LEVEL_EASY.ordinal() == m_nSelLevel )
        {
            GameData.setM_cDifficulty( 'E' );
        }
        else if( eLEVEL_TYPE.LEVEL_NORMAL.ordinal() == m_nSelLevel )
        {
            GameData.setM_cDifficulty( 'N' );
        }
        else
        {
            GameData.setM_cDifficulty( 'H' );
        }
        //--------------------------------------------------------------------------------------- //
        m_myAudioListAdapter = new ListAdapter( this, R.layout.audioselectitem );
        // purchase audio data
        m_myAudioList = (ListView)findViewById( R.id.audioselect_list );
        // The footer holds the button that opens the store. It is inflated with no parent, so its
        // layout params are assigned by the ListView when the footer is added.
        View view = getLayoutInflater().inflate( R.layout.gotostore, null, false );
        view.setVisibility( View.VISIBLE );
        // The footer is added before setAdapter because older Android versions refuse
        // addFooterView once an adapter is set.
        m_myAudioList.addFooterView( view );
        m_myAudioList.setAdapter( m_myAudioListAdapter );
        m_myAudioList.setOnItemClickListener( new OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
            {
                // The position indexes m_myAudio directly, because the footer comes after all song
                // rows and does not shift the positions of the songs.
                m_PurchaseAudio = m_myAudio.get( position );
                // This builds the note file paths from the current GameData button count and
                // difficulty, so the game loads the chart that matches the options shown on this
                // screen.
                setAudioNoteDataFilePath( m_PurchaseAudio );
                //register level
                ActivityMainGame.SELECT_LEVEL = m_nSelLevel;
                ActivityMainGame.SELECT_NOTE_POSITION = DataSaveFile.getInstance().getGameProperties().m_nNotePosition;
                // The player position is marked and the menu music stopped before the game starts,
                // and this screen is finished so that leaving the game does not return to a stale
                // list.
                ActivityMain.getActivity().setPlayerPosition( ePLAYER_POSITION.ePLAYERPOS_GAMELOADING );
                ActivityMain.getActivity().BGM_Stop();
                Intent intent = new Intent( ActivityAudioSelect.this, ActivityMainGame.class );
                ActivityAudioSelect.this.startActivity( intent );
                ActivityAudioSelect.this.finish();
            }
        } );
        // delete audio data
        m_myAudioList.setOnItemLongClickListener( new OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick( AdapterView<?> parent, View view, int pos, long id )
            {
                // The flag lives on the AudioInfo object, and getView reads it to show or hide
                // that row's delete button. Each long press toggles it, and the refresh redraws
                // the row.
                AudioInfo ai = m_myAudio.get( pos );
                if( !ai.m_bDeleteBTN )
                {
                    ai.m_bDeleteBTN = true;
                }
                else
                {
                    ai.m_bDeleteBTN = false;
                }
                // refresh
                m_myAudioListAdapter.notifyDataSetChanged();
                // Consumed, so releasing the press does not also start the song.
                return true;
            }
        } );
        // The store button sits inside the footer view, so it is looked up on that view and not on
        // the activity layout.
        Button btn = (Button)view.findViewById( R.id.btn_gotostore );
        btn.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Goto store
                Intent intent = new Intent( ActivityAudioSelect.this, ActivityStoreTab.class );
                // The "SELECT_TAB" extra tells ActivityStoreTab which tab to open: "TOP" here,
                // "TAB_FREE" from the empty-list notice.
                intent.putExtra( "SELECT_TAB", "TOP" );
                ActivityAudioSelect.this.startActivity( intent );
            }
        } );
        //--------------------------------------------------------------------------------------- //
        ImageView sel_background = (ImageView)findViewById( R.id.sel_background );
        // Tapping the options summary area opens the same dialog that the handler opens at
        // start-up, but this time with the click sound.
        sel_background.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Play options 
                setGameProperties();
            }
        } );
        // Each summary image shows one stored option. A value outside the listed cases leaves the
        // layout's default background. The back handler in setGameProperties repeats these same
        // switches, so both copies must change together.
        ImageView selMode = (ImageView)findViewById( R.id.sel_mode );
        switch( DataSaveFile.getInstance().getGameProperties().m_nArcade )
        {
        case 0 :
            selMode.setBackgroundResource( R.drawable.as_select_mode_standard );
            break;
        case 1 :
            selMode.setBackgroundResource( R.drawable.as_select_mode_arcade );
            break;
        }
        ImageView selKey = (ImageView)findViewById( R.id.sel_key );
        switch( DataSaveFile.getInstance().getGameProperties().m_nButtonType )
        {
        case 0 :
            selKey.setBackgroundResource( R.drawable.as_select_key_3 );
            break;
        case 1 :
            selKey.setBackgroundResource( R.drawable.as_select_key_5 );
            break;
        }
        ImageView selLevel = (ImageView)findViewById( R.id.sel_level );
        switch( DataSaveFile.getInstance().getGameProperties().m_nLevelType )
        {
        case 0 :
            selLevel.setBackgroundResource( R.drawable.as_select_level_easy );
            break;
        case 1 :
            selLevel.setBackgroundResource( R.drawable.as_select_level_normal );
            break;
        case 2 :
            selLevel.setBackgroundResource( R.drawable.as_select_level_hard );
            break;
        }
        ImageView selSpeed = (ImageView)findViewById( R.id.sel_speed );
        switch( DataSaveFile.getInstance().getGameProperties().m_nSpeed )
        {
        case 0 :
            selSpeed.setBackgroundResource( R.drawable.as_select_speed_x10 );
            break;
        case 1 :
            selSpeed.setBackgroundResource( R.drawable.as_select_speed_x15 );
            break;
        case 2 :
            selSpeed.setBackgroundResource( R.drawable.as_select_speed_x20 );
            break;
        case 3 :
            selSpeed.setBackgroundResource( R.drawable.as_select_speed_x25 );
            break;
        case 4 :
            selSpeed.setBackgroundResource( R.drawable.as_select_speed_x30 );
            break;
        }
        ImageView selOrientation = (ImageView)findViewById( R.id.sel_orientation );
        switch( DataSaveFile.getInstance().getGameProperties().m_nOrientationType )
        {
        case 0 :
            selOrientation.setBackgroundResource( R.drawable.as_select_vertical );
            break;
        case 1 :
            selOrientation.setBackgroundResource( R.drawable.as_select_horizontal );
            break;
        }
        ImageView selFade = (ImageView)findViewById( R.id.sel_fade );
        switch( DataSaveFile.getInstance().getGameProperties().m_nFade )
        {
        case 0 :
            selFade.setBackgroundResource( R.drawable.as_select_fade_off );
            break;
        case 1 :
            selFade.setBackgroundResource( R.drawable.as_select_fade_out );
            break;
        case 2 :
            selFade.setBackgroundResource( R.drawable.as_select_fade_in );
            break;
        }
        ImageView selNotePosition = (ImageView)findViewById( R.id.sel_note );
        switch( DataSaveFile.getInstance().getGameProperties().m_nNotePosition )
        {
        case 0:
            selNotePosition.setBackgroundResource( R.drawable.as_select_note_normal );
            break;
        case 1:
            selNotePosition.setBackgroundResource( R.drawable.as_select_note_mirror );
            break;
        case 2:
            selNotePosition.setBackgroundResource( R.drawable.as_select_note_random );
            break;
        }        
        //--------------------------------------------------------------------------------------- //
        // Global for show game properties
        if( POPUP_AUDIO_SELECT_OPTION )
        {
            // Posting the message, rather than calling setGameProperties here, opens the dialog
            // only after onCreate has finished setting up the screen.
            Message msg = Message.obtain( m_Handler, 1, null );
            m_Handler.sendMessage( msg );
        }
        // Global for game properties set
        ActivityMainGame.SELECT_NOTE_SPEED = DataSaveFile.getInstance().getGameProperties().m_nSpeed;
        ActivityMainGame.SELECT_NOTE_FADE = DataSaveFile.getInstance().getGameProperties().m_nFade;
        ActivityMainGame.SELECT_SHAKE = DataSaveFile.getInstance().getGameProperties().m_nShake;
        ActivityMainGame.SELECT_ARCADE = DataSaveFile.getInstance().getGameProperties().m_nArcade > 0;
    }
    //----------------------------------------------------------------------------------------- //
    void setGameProperties()
    {
        // The click sound plays only when the user opens the dialog; when the handler opens it at
        // start-up, the flag is still true and the sound is skipped.
        if( !POPUP_AUDIO_SELECT_OPTION )
        {
            SoundPoolPlay( SP_CLICK );
        }
        // A fresh layout and a fresh set of listeners are built on every call. They are used only
        // when no dialog is held yet (see the end of this method).
        LinearLayout linear = (LinearLayout)View.inflate( ActivityAudioSelect.this, R.layout.gameproperties, null );
        final ImageButton ib_standard = (ImageButton)linear.findViewById( R.id.gp_standard );
        final ImageButton ib_arcade = (ImageButton)linear.findViewById( R.id.gp_arcade );
        final ImageButton ib_3key = (ImageButton)linear.findViewById( R.id.gp_3key );
        final ImageButton ib_5key = (ImageButton)linear.findViewById( R.id.gp_5key );
        final ImageButton ib_easy = (ImageButton)linear.findViewById( R.id.gp_easy );
        final ImageButton ib_normal = (ImageButton)linear.findViewById( R.id.gp_normal );
        final ImageButton ib_hard = (ImageButton)linear.findViewById( R.id.gp_hard );
        final ImageButton ib_speed10 = (ImageButton)linear.findViewById( R.id.gp_speed_10 );
        final ImageButton ib_speed15 = (ImageButton)linear.findViewById( R.id.gp_speed_15 );
        final ImageButton ib_speed20 = (ImageButton)linear.findViewById( R.id.gp_speed_20 );
        final ImageButton ib_speed25 = (ImageButton)linear.findViewById( R.id.gp_speed_25 );
        final ImageButton ib_speed30 = (ImageButton)linear.findViewById( R.id.gp_speed_30 );
        final ImageButton ib_vertical = (ImageButton)linear.findViewById( R.id.gp_vertical );
        final ImageButton ib_horizontal = (ImageButton)linear.findViewById( R.id.gp_horizontal );
        final ImageButton ib_fadeoff = (ImageButton)linear.findViewById( R.id.gp_fadeoff );
        final ImageButton ib_fadeout = (ImageButton)linear.findViewById( R.id.gp_fadeout );
        final ImageButton ib_fadein = (ImageButton)linear.findViewById( R.id.gp_fadein );
        final ImageButton ib_note_normal = (ImageButton)linear.findViewById( R.id.gp_note_normal );
        final ImageButton ib_note_mirror = (ImageButton)linear.findViewById( R.id.gp_note_mirror );
        final ImageButton ib_note_random = (ImageButton)linear.findViewById( R.id.gp_note_random );
        final ImageButton ib_back = (ImageButton)linear.findViewById( R.id.gp_back );
        final ToggleButton shake_btn = (ToggleButton)linear.findViewById( R.id.gp_shake_btn );
        final SeekBar shake_sb = (SeekBar)linear.findViewById( R.id.gp_shake_sb );
        final TextView shake_value = (TextView)linear.findViewById( R.id.gp_shake_tv_value );
        final ImageView iv_sel_mode1 = (ImageView)linear.findViewById( R.id.gp_sel_mode1 );
        final ImageView iv_sel_mode2 = (ImageView)linear.findViewById( R.id.gp_sel_mode2 );
        final ImageView iv_sel_key1 = (ImageView)linear.findViewById( R.id.gp_sel_key1 );
        final ImageView iv_sel_key2 = (ImageView)linear.findViewById( R.id.gp_sel_key2 );
        final ImageView iv_sel_level1 = (ImageView)linear.findViewById( R.id.gp_sel_level1 );
        final ImageView iv_sel_level2 = (ImageView)linear.findViewById( R.id.gp_sel_level2 );
        final ImageView iv_sel_level3 = (ImageView)linear.findViewById( R.id.gp_sel_level3 );
        final ImageView iv_sel_speed1 = (ImageView)linear.findViewById( R.id.gp_sel_speed1 );
        final ImageView iv_sel_speed2 = (ImageView)linear.findViewById( R.id.gp_sel_speed2 );
        final ImageView iv_sel_speed3 = (ImageView)linear.findViewById( R.id.gp_sel_speed3 );
        final ImageView iv_sel_speed4 = (ImageView)linear.findViewById( R.id.gp_sel_speed4 );
        final ImageView iv_sel_speed5 = (ImageView)linear.findViewById( R.id.gp_sel_speed5 );
        final ImageView iv_sel_orientation1 = (ImageView)linear.findViewById( R.id.gp_sel_orientation1 );
        final ImageView iv_sel_orientation2 = (ImageView)linear.findViewById( R.id.gp_sel_orientation2 );
        final ImageView iv_sel_fade1 = (ImageView)linear.findViewById( R.id.gp_sel_fade1 );
        final ImageView iv_sel_fade2 = (ImageView)linear.findViewById( R.id.gp_sel_fade2 );
        final ImageView iv_sel_fade3 = (ImageView)linear.findViewById( R.id.gp_sel_fade3 );
        final ImageView iv_sel_note1 = (ImageView)linear.findViewById( R.id.gp_sel_note1 );
        final ImageView iv_sel_note2 = (ImageView)linear.findViewById( R.id.gp_sel_note2 );
        final ImageView iv_sel_note3 = (ImageView)linear.findViewById( R.id.gp_sel_note3 );
        // initialize 
        DataSaveFile dsf = DataSaveFile.getInstance();
        GameProperties gp = dsf.getGameProperties();
        // Each option group has one marker image per choice. For an in-range value exactly one
        // marker is visible; for an out-of-range value the markers keep their layout defaults.
        switch( gp.m_nArcade )
        {
        case 0 :
            iv_sel_mode1.setVisibility( View.VISIBLE );
            iv_sel_mode2.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_mode1.setVisibility( View.INVISIBLE );
            iv_sel_mode2.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nButtonType )
        {
        case 0 :
            iv_sel_key1.setVisibility( View.VISIBLE );
            iv_sel_key2.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_key1.setVisibility( View.INVISIBLE );
            iv_sel_key2.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nLevelType )
        {
        case 0 :
            iv_sel_level1.setVisibility( View.VISIBLE );
            iv_sel_level2.setVisibility( View.INVISIBLE );
            iv_sel_level3.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_level1.setVisibility( View.INVISIBLE );
            iv_sel_level2.setVisibility( View.VISIBLE );
            iv_sel_level3.setVisibility( View.INVISIBLE );
            break;
        case 2 :
            iv_sel_level1.setVisibility( View.INVISIBLE );
            iv_sel_level2.setVisibility( View.INVISIBLE );
            iv_sel_level3.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nSpeed )
        {
        case 0 :
            iv_sel_speed1.setVisibility( View.VISIBLE );
            iv_sel_speed2.setVisibility( View.INVISIBLE );
            iv_sel_speed3.setVisibility( View.INVISIBLE );
            iv_sel_speed4.setVisibility( View.INVISIBLE );
            iv_sel_speed5.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_speed1.setVisibility( View.INVISIBLE );
            iv_sel_speed2.setVisibility( View.VISIBLE );
            iv_sel_speed3.setVisibility( View.INVISIBLE );
            iv_sel_speed4.setVisibility( View.INVISIBLE );
            iv_sel_speed5.setVisibility( View.INVISIBLE );
            break;
        case 2 :
            iv_sel_speed1.setVisibility( View.INVISIBLE );
            iv_sel_speed2.setVisibility( View.INVISIBLE );
            iv_sel_speed3.setVisibility( View.VISIBLE );
            iv_sel_speed4.setVisibility( View.INVISIBLE );
            iv_sel_speed5.setVisibility( View.INVISIBLE );
            break;
        case 3 :
            iv_sel_speed1.setVisibility( View.INVISIBLE );
            iv_sel_speed2.setVisibility( View.INVISIBLE );
            iv_sel_speed3.setVisibility( View.INVISIBLE );
            iv_sel_speed4.setVisibility( View.VISIBLE );
            iv_sel_speed5.setVisibility( View.INVISIBLE );
            break;
        case 4 :
            iv_sel_speed1.setVisibility( View.INVISIBLE );
            iv_sel_speed2.setVisibility( View.INVISIBLE );
            iv_sel_speed3.setVisibility( View.INVISIBLE );
            iv_sel_speed4.setVisibility( View.INVISIBLE );
            iv_sel_speed5.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nOrientationType )
        {
        case 0 :
            iv_sel_orientation1.setVisibility( View.VISIBLE );
            iv_sel_orientation2.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_orientation1.setVisibility( View.INVISIBLE );
            iv_sel_orientation2.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nFade )
        {
        case 0 :
            iv_sel_fade1.setVisibility( View.VISIBLE );
            iv_sel_fade2.setVisibility( View.INVISIBLE );
            iv_sel_fade3.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_fade1.setVisibility( View.INVISIBLE );
            iv_sel_fade2.setVisibility( View.VISIBLE );
            iv_sel_fade3.setVisibility( View.INVISIBLE );
            break;
        case 2 :
            iv_sel_fade1.setVisibility( View.INVISIBLE );
            iv_sel_fade2.setVisibility( View.INVISIBLE );
            iv_sel_fade3.setVisibility( View.VISIBLE );
            break;
        }
        switch( gp.m_nNotePosition )
        {
        case 0 :
            iv_sel_note1.setVisibility( View.VISIBLE );
            iv_sel_note2.setVisibility( View.INVISIBLE );
            iv_sel_note3.setVisibility( View.INVISIBLE );
            break;
        case 1 :
            iv_sel_note1.setVisibility( View.INVISIBLE );
            iv_sel_note2.setVisibility( View.VISIBLE );
            iv_sel_note3.setVisibility( View.INVISIBLE );
            break;
        case 2 :
            iv_sel_note1.setVisibility( View.INVISIBLE );
            iv_sel_note2.setVisibility( View.INVISIBLE );
            iv_sel_note3.setVisibility( View.VISIBLE );
            break;
        }
        // Any shake value above zero counts as "on": the toggle is checked and the seek bar
        // enabled. Zero disables the seek bar, so the strength cannot be dragged while shake is
        // off.
        if( gp.m_nShake > 0 )
        {
            shake_sb.setEnabled( true );
            shake_btn.setChecked( true );
        }
        else
        {
            shake_sb.setEnabled( false );
            shake_btn.setChecked( false );
        }
        shake_sb.setProgress( gp.m_nShake );
        // The label shows the stored value in brackets, for example "(300)".
        shake_value.setText( String.format( "(%d)", gp.m_nShake ) );
        // Every option button follows the same three steps: move the marker, pass the new index to
        // DataSaveFile, and play the check sound. Nothing is written out, nor are
        // ActivityMainGame's fields updated, until the back button is pressed.
        ib_standard.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_mode1.setVisibility( View.VISIBLE );
                iv_sel_mode2.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_ARCADE, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_arcade.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_mode1.setVisibility( View.INVISIBLE );
                iv_sel_mode2.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_ARCADE, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // The button type is stored as 0 for three keys and 1 for five keys; onCreate and the back
        // handler turn it into a button count of 3 or 5.
        ib_3key.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_key1.setVisibility( View.VISIBLE );
                iv_sel_key2.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_BUTTON, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_5key.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_key1.setVisibility( View.INVISIBLE );
                iv_sel_key2.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_BUTTON, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // The level is stored as 0, 1 or 2, which later becomes difficulty 'E', 'N' or 'H' and
        // selects the second index of the score arrays.
        ib_easy.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_level1.setVisibility( View.VISIBLE );
                iv_sel_level2.setVisibility( View.INVISIBLE );
                iv_sel_level3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_LEVEL, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_normal.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_level1.setVisibility( View.INVISIBLE );
                iv_sel_level2.setVisibility( View.VISIBLE );
                iv_sel_level3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_LEVEL, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_hard.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_level1.setVisibility( View.INVISIBLE );
                iv_sel_level2.setVisibility( View.INVISIBLE );
                iv_sel_level3.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_LEVEL, 2 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // Speeds are stored as indices 0 to 4, in the order of the five speed buttons, and not as
        // multipliers.
        ib_speed10.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_speed1.setVisibility( View.VISIBLE );
                iv_sel_speed2.setVisibility( View.INVISIBLE );
                iv_sel_speed3.setVisibility( View.INVISIBLE );
                iv_sel_speed4.setVisibility( View.INVISIBLE );
                iv_sel_speed5.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SPEED, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_speed15.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_speed1.setVisibility( View.INVISIBLE );
                iv_sel_speed2.setVisibility( View.VISIBLE );
                iv_sel_speed3.setVisibility( View.INVISIBLE );
                iv_sel_speed4.setVisibility( View.INVISIBLE );
                iv_sel_speed5.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SPEED, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_speed20.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_speed1.setVisibility( View.INVISIBLE );
                iv_sel_speed2.setVisibility( View.INVISIBLE );
                iv_sel_speed3.setVisibility( View.VISIBLE );
                iv_sel_speed4.setVisibility( View.INVISIBLE );
                iv_sel_speed5.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SPEED, 2 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_speed25.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_speed1.setVisibility( View.INVISIBLE );
                iv_sel_speed2.setVisibility( View.INVISIBLE );
                iv_sel_speed3.setVisibility( View.INVISIBLE );
                iv_sel_speed4.setVisibility( View.VISIBLE );
                iv_sel_speed5.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SPEED, 3 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_speed30.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_speed1.setVisibility( View.INVISIBLE );
                iv_sel_speed2.setVisibility( View.INVISIBLE );
                iv_sel_speed3.setVisibility( View.INVISIBLE );
                iv_sel_speed4.setVisibility( View.INVISIBLE );
                iv_sel_speed5.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SPEED, 4 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // The orientation is stored as 0 for vertical and 1 for horizontal.
        ib_vertical.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_orientation1.setVisibility( View.VISIBLE );
                iv_sel_orientation2.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_ORIENTATION, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_horizontal.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_orientation1.setVisibility( View.INVISIBLE );
                iv_sel_orientation2.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_ORIENTATION, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // Fade is stored as 0 for off, 1 for fade-out and 2 for fade-in; the summary image
        // switches rely on this same order.
        ib_fadeoff.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_fade1.setVisibility( View.VISIBLE );
                iv_sel_fade2.setVisibility( View.INVISIBLE );
                iv_sel_fade3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_FADE, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_fadeout.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_fade1.setVisibility( View.INVISIBLE );
                iv_sel_fade2.setVisibility( View.VISIBLE );
                iv_sel_fade3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_FADE, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_fadein.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_fade1.setVisibility( View.INVISIBLE );
                iv_sel_fade2.setVisibility( View.INVISIBLE );
                iv_sel_fade3.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_FADE, 2 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        // Note position is stored as 0 for normal, 1 for mirror and 2 for random, and is read
        // straight from GameProperties when a song starts.
        ib_note_normal.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_note1.setVisibility( View.VISIBLE );
                iv_sel_note2.setVisibility( View.INVISIBLE );
                iv_sel_note3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_NOTEPOSITION, 0 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_note_mirror.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_note1.setVisibility( View.INVISIBLE );
                iv_sel_note2.setVisibility( View.VISIBLE );
                iv_sel_note3.setVisibility( View.INVISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_NOTEPOSITION, 1 );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        ib_note_random.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                iv_sel_note1.setVisibility( View.INVISIBLE );
                iv_sel_note2.setVisibility( View.INVISIBLE );
                iv_sel_note3.setVisibility( View.VISIBLE );
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_NOTEPOSITION, 2 );
                SoundPoolPlay( SP_CHECK );
            }
        } );        
        shake_btn.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Switching shake on sets a starting strength of 300 and shows a dialog that
                // explains the option. Switching it off stores 0, which is also the value the
                // initial check treats as "off".
                int nValue = 0;
                if( ((ToggleButton)v).isChecked() )
                {
                    nValue = 300;
                    shake_sb.setEnabled( true );
                    shake_sb.setProgress( nValue );
                    new AlertDialog.Builder( ActivityAudioSelect.this ).setTitle( "SHAKE" ).setMessage( getResources().getString( R.string.gp_shake_description ) )
                            .setPositiveButton( getResources().getString( R.string.btn_close ), null ).show();
                }
                else
                {
                    shake_sb.setEnabled( false );
                    shake_sb.setProgress( nValue );
                }
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SHAKE, nValue );
                shake_value.setText( String.format( "(%d)", nValue ) );
                SoundPoolPlay( SP_CHECK );
            }
        } );
        shake_sb.setOnSeekBarChangeListener( new OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch( SeekBar sb )
            {
                // The dragged value is rounded down to a multiple of 10, with 100 as the floor.
                // For example, 257 becomes 250, while 95 becomes 90 and is then raised to 100, and
                // the seek bar is moved back to 100.
                int nMin = 100;
                int nValue = ( sb.getProgress() / 10 ) * 10;
                if( nMin >= nValue )
                {
                    nValue = nMin;
                    shake_sb.setProgress( nValue );
                }
                DataSaveFile.getInstance().setGameProperties( eGAME_PROPERTIES.GP_SHAKE, nValue );
                shake_value.setText( String.format( "(%d)", nValue ) );
            }
            @Override
            public void onStartTrackingTouch( SeekBar arg0 )
            {
            }
            @Override
            public void onProgressChanged( SeekBar arg0, int arg1, boolean arg2 )
            {
                // While dragging, only the label is updated, using the same rounding; the value is
                // stored only when the finger is lifted.
                int nValue = ( arg1 / 10 ) * 10;
                shake_value.setText( String.format( "(%d)", nValue ) );
            }
        } );
        ib_back.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The null check lets only the first press act; after it, the field is null, so a
                // second press does nothing.
                if( m_dlgGameProperties != null )
                {
                    // WriteGameProperties is called first, and the values are then read back one
                    // by one for the game's static fields, the cached indices, GameData and the
                    // summary images.
                    DataSaveFile.getInstance().WriteGameProperties();
                    // Global for game properties set
                    ActivityMainGame.SELECT_NOTE_SPEED = DataSaveFile.getInstance().getGameProperties().m_nSpeed;
                    ActivityMainGame.SELECT_NOTE_FADE = DataSaveFile.getInstance().getGameProperties().m_nFade;
                    ActivityMainGame.SELECT_ARCADE = DataSaveFile.getInstance().getGameProperties().m_nArcade > 0;
                    ActivityMainGame.SELECT_SHAKE = DataSaveFile.getInstance().getGameProperties().m_nShake;
                    // The cached indices change before notifyDataSetChanged below, so each row
                    // redraws its scores for the new button/level pair. For example, five keys and
                    // hard read the entries at [1][2].
                    m_nSelButton = DataSaveFile.getInstance().getGameProperties().m_nButtonType;
                    m_nSelLevel = DataSaveFile.getInstance().getGameProperties().m_nLevelType;
                    m_nSelOrientation = DataSaveFile.getInstance().getGameProperties().m_nOrientationType;
                    // Unlike onCreate, these switches cover only the listed values, so an
                    // out-of-range stored value leaves GameData's count or difficulty as it was.
                    switch( DataSaveFile.getInstance().getGameProperties().m_nButtonType )
                    {
                    case 0 :
                        GameData.setM_nBtnCount( 3 );
                        break;
                    case 1 :
                        GameData.setM_nBtnCount( 5 );
                        break;
                    }
                    switch( DataSaveFile.getInstance().getGameProperties().m_nLevelType )
                    {
                    case 0 :
                        GameData.setM_cDifficulty( 'E' );
                        break;
                    case 1 :
                        GameData.setM_cDifficulty( 'N' );
                        break;
                    case 2 :
                        GameData.setM_cDifficulty( 'H' );
                        break;
                    }
                    // This refresh comes before the summary images are updated; it only queues a
                    // redraw of the rows.
                    m_myAudioListAdapter.notifyDataSetChanged();
                    ImageView selMode = (ImageView)findViewById( R.id.sel_mode );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nArcade )
                    {
                    case 0:
                        selMode.setBackgroundResource( R.drawable.as_select_mode_standard );
                        break;
                    case 1:
                        selMode.setBackgroundResource( R.drawable.as_select_mode_arcade );
                        break;
                    }
                    ImageView selKey = (ImageView)findViewById( R.id.sel_key );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nButtonType )
                    {
                    case 0 :
                        selKey.setBackgroundResource( R.drawable.as_select_key_3 );
                        break;
                    case 1 :
                        selKey.setBackgroundResource( R.drawable.as_select_key_5 );
                        break;
                    }
                    ImageView selLevel = (ImageView)findViewById( R.id.sel_level );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nLevelType )
                    {
                    case 0 :
                        selLevel.setBackgroundResource( R.drawable.as_select_level_easy );
                        break;
                    case 1 :
                        selLevel.setBackgroundResource( R.drawable.as_select_level_normal );
                        break;
                    case 2 :
                        selLevel.setBackgroundResource( R.drawable.as_select_level_hard );
                        break;
                    }
                    ImageView selSpeed = (ImageView)findViewById( R.id.sel_speed );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nSpeed )
                    {
                    case 0 :
                        selSpeed.setBackgroundResource( R.drawable.as_select_speed_x10 );
                        break;
                    case 1 :
                        selSpeed.setBackgroundResource( R.drawable.as_select_speed_x15 );
                        break;
                    case 2 :
                        selSpeed.setBackgroundResource( R.drawable.as_select_speed_x20 );
                        break;
                    case 3 :
                        selSpeed.setBackgroundResource( R.drawable.as_select_speed_x25 );
                        break;
                    case 4 :
                        selSpeed.setBackgroundResource( R.drawable.as_select_speed_x30 );
                        break;
                    }
                    ImageView selOrientation = (ImageView)findViewById( R.id.sel_orientation );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nOrientationType )
                    {
                    case 0 :
                        selOrientation.setBackgroundResource( R.drawable.as_select_vertical );
                        break;
                    case 1 :
                        selOrientation.setBackgroundResource( R.drawable.as_select_horizontal );
                        break;
                    }
                    ImageView selFade = (ImageView)findViewById( R.id.sel_fade );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nFade )
                    {
                    case 0 :
                        selFade.setBackgroundResource( R.drawable.as_select_fade_off );
                        break;
                    case 1 :
                        selFade.setBackgroundResource( R.drawable.as_select_fade_out );
                        break;
                    case 2 :
                        selFade.setBackgroundResource( R.drawable.as_select_fade_in );
                        break;
                    }
                    ImageView selNotePosition = (ImageView)findViewById( R.id.sel_note );
                    switch( DataSaveFile.getInstance().getGameProperties().m_nNotePosition )
                    {
                    case 0:
                        selNotePosition.setBackgroundResource( R.drawable.as_select_note_normal );
                        break;
                    case 1:
                        selNotePosition.setBackgroundResource( R.drawable.as_select_note_mirror );
                        break;
                    case 2:
                        selNotePosition.setBackgroundResource( R.drawable.as_select_note_random );
                        break;
                    }
                    SoundPoolPlay( SP_CLICK );
                    // close dialog
                    m_dlgGameProperties.dismiss();
                    m_dlgGameProperties = null;
                }
            }
        } );
        // Not cancelable, so the back key cannot close the options without the stored values being
        // copied out by the back button.
        AlertDialog.Builder dlg = new AlertDialog.Builder( ActivityAudioSelect.this );
        dlg.setView( linear );
        dlg.setCancelable( false );
        // If a dialog is still held, it is shown again with its first layout and listeners, and
        // the layout inflated in this call is not used.
        if( m_dlgGameProperties != null )
        {
            m_dlgGameProperties.show();
        }
        else
        {
            m_dlgGameProperties = dlg.create();
            m_dlgGameProperties.show();
        }
    }
    //----------------------------------------------------------------------------------------- //
    // Finished ( Destroy )
    @Override
    public void onDestroy()
    {
        // The options are written once more here, so choices made in the dialog are handed to
        // WriteGameProperties even if the screen closes some other way.
        DataSaveFile.getInstance().WriteGameProperties();
        // Each thumbnail bitmap is recycled and its reference cleared. A later getView would then
        // draw the default icon instead of touching a recycled bitmap.
        Iterator<AudioInfo> iter = m_myAudio.iterator();
        while( iter.hasNext() )
        {
            AudioInfo ai = iter.next();
            if( ai.m_Bitmap != null )
            {
                ai.m_Bitmap.recycle();
                ai.m_Bitmap = null;
            }
        }
        super.onDestroy();
        super.finish();
        System.gc();
    }
    // Resumed
    @Override
    public void onResume()
    {
        super.onResume();
        // Update player position
        ActivityMain.getActivity().setPlayerPosition( ePLAYER_POSITION.ePLAYERPOS_AUDIO_SELECT );
        // Purchase audio data
            m_myAudio.clear();
            // The song list is rebuilt on every resume, so a song added in the store or deleted
            // elsewhere shows up when the player returns. Delete flags set by a long press do not
            // survive the rebuild unless selectAudioData hands back the same objects.
            DataManager db = new DataManager( this );
            AudioInfo[] ai = db.selectAudioData( 0 );
            // A null result is treated like an empty list, and the notice below then asks the user
            // to fetch a free song.
            if( ai != null )
            {
                for( int i = 0; i < ai.length; i++ )
                {
                    // The thumbnail is loaded right away as each row is added, so getView only
                    // reads ai.m_Bitmap and never touches a file.
                    m_myAudio.add( ai[i] );
                    // get thumbnail
                    getAudioAlbumIcon( ai[i] );
                }
            }
        m_myAudioListAdapter.notifyDataSetChanged();
        // The menu music starts here and stops in onPause, so it plays only while this screen is
        // in front.
        ActivityMain.getActivity().BGM_Play();
        // With no songs, a notice offers to open the free tab of the store. m_isDialog keeps
        // repeated resumes from stacking notices, and it stays set if the notice is closed without
        // pressing its button.
        if( m_myAudio.size() <= 0 )
        {
            if( !m_isDialog )
            {
                m_isDialog = true;
                AlertDialog.Builder dlg = new AlertDialog.Builder( this );
                dlg.setTitle( getResources().getString( R.string.netnotice_title ) ).setMessage( getResources().getString( R.string.audioselect_need_audio ) )
                        .setPositiveButton( getResources().getString( R.string.goto_free_audio ), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Goto free
                                m_isDialog = false;
                                Intent intent = new Intent( ActivityAudioSelect.this, ActivityStoreTab.class );
                                intent.putExtra( "SELECT_TAB", "TAB_FREE" );
                                // The store is opened with request code 1; when it closes,
                                // onResume runs again and reloads the list.
                                startActivityForResult( intent, 1 );
                            }
                        } );
                dlg.show();
            }
        }
        InitPlayOption();
    }
    // Restarted
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    //  Paused
    @Override
    public void onPause()
    {
        super.onPause();
        // The music is stopped on every pause, including the one before the game starts, where the
        // row tap has already stopped it.
        ActivityMain.getActivity().BGM_Stop();
    }
    //----------------------------------------------------------------------------------------- //
    void InitPlayOption()
    {
    }
    void InitListAdapter()
    {
    }
    //---------------------------------------------------------------------------------------//
    // @ Activity override method
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // Only the return value is produced here; super.dispatchKeyEvent is never called. Back,
        // menu and search presses are consumed on key-down, and every other key event returns
        // false without being sent on to the views.
        boolean bHook = false;
            if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
                {
                    // The player position goes back to the main title before finish, matching the
                    // positions set in onCreate and onResume.
                    ActivityMain.getActivity().setPlayerPosition( ePLAYER_POSITION.ePLAYERPOS_MAINTITLE );
                    finish();
                    bHook = true;
                }
                else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
                {
                    bHook = true;
                }
                else if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH )
                {
                    bHook = true;
                }
            }
        return bHook;
    }
    //----------------------------------------------------------------------------------------- //
    void setAudioNoteDataFilePath( AudioInfo ai )
    {
        // The song index and file name go into GameData first, because the private-storage branch
        // below reads the music path back out of GameData.
        GameData.setM_nAudioIDX( ai.m_nAudioIDX );
        GameData.setM_szMusicPath( ai.m_strFileName );
        COptionData od = DataSaveFile.getInstance().getOptionData();
        if( od.m_bUseSD )
        {
            File f = Environment.getExternalStorageDirectory();
            // The prefix is built as SD root, app folder, song folder, then song name plus "_".
            // For song "abc" with 3 buttons and easy, the paths end in "/abc/abc_3E.xne" and
            // "/abc/abc_3E.xnt".
            String strSDRoot = String.format( "%s/%s/%s/%s_", f.getAbsolutePath(), ActivityMain.PATH_SD_MEMORY_ROOT, ai.m_strFileName, ai.m_strFileName );
            GameData.setM_szSelectXne( strSDRoot + GameData.getM_nBtnCount() + GameData.getM_cDifficulty() + ".xne" );
            GameData.setM_szSelectXnt( strSDRoot + GameData.getM_nBtnCount() + GameData.getM_cDifficulty() + ".xnt" );
        }
        else
        {
            // getDir is given the music path set a few lines above, which is ai.m_strFileName, so
            // the folder matches the one getAudioAlbumIcon and setAudioFileDelete use for the same
            // song.
            File f = getDir( GameData.getM_szMusicPath(), Context.MODE_PRIVATE );
            // The note files lie inside the song's folder, as on the SD card. With 5 buttons and
            // normal level the result is "<dir path>/song_5N.xne" and "<dir path>/song_5N.xnt".
            GameData.setM_szSelectXne( new File( f, ai.m_strFileName + "_" + GameData.getM_nBtnCount() + GameData.getM_cDifficulty() + ".xne" ).getPath() );
            GameData.setM_szSelectXnt( new File( f, ai.m_strFileName + "_" + GameData.getM_nBtnCount() + GameData.getM_cDifficulty() + ".xnt" ).getPath() );
        }
    }
    //----------------------------------------------------------------------------------------- //
    void getAudioAlbumIcon( AudioInfo ai )
    {
        // The icon path follows the same layout as the note files, "<song>/<song>.png", on the SD
        // card or in the private folder, depending on the m_bUseSD option.
        Bitmap bmp = null;
        File fIcon = null;
        COptionData od = DataSaveFile.getInstance().getOptionData();
        if( od.m_bUseSD )
        {
            File f = Environment.getExternalStorageDirectory();
            String strIconPath = String.format( "%s/%s/%s/%s.png", f.getAbsolutePath(), ActivityMain.PATH_SD_MEMORY_ROOT, ai.m_strFileName, ai.m_strFileName );
            fIcon = new File( strIconPath );
        }
        else
        {
            File f = getDir( ai.m_strFileName, Context.MODE_PRIVATE );
            String strFileName = ai.m_strFileName + ".png";
            fIcon = new File( f, strFileName );
        }
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream( fIcon );
            // The icon is decoded at full size and then scaled to an 80 by 80 thumbnail with
            // filtering. If decodeStream returns null, createScaledBitmap throws and the catch
            // below leaves bmp null.
            bmp = Bitmap.createScaledBitmap( BitmapFactory.decodeStream( fis, null, null ), 80, 80, true );
            fis.close();
        }
        catch( Exception e )
        {
            // A failed decode closes the file as well.
            if( fis != null ) try { fis.close(); } catch( Exception e2 ) {}
            // bmp can only be non-null here if scaling succeeded and close then threw; in that
            // case the thumbnail is recycled and dropped.
            if( bmp != null )
            {
                bmp.recycle();
                bmp = null;
            }
        }
        // A null bitmap here is the normal result for a missing or unreadable icon, and getView
        // then shows R.drawable.icon in its place.
        ai.m_Bitmap = bmp;
    }
    //----------------------------------------------------------------------------------------- //
    void setAudioFileDelete( AudioInfo ai )
    {
        // The song folder is found the same way as in getAudioAlbumIcon: under the SD app folder
        // when m_bUseSD is set, otherwise through getDir.
        File f = null;
        COptionData od = DataSaveFile.getInstance().getOptionData();
        if( od.m_bUseSD )
        {
            String strAudioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT + "/" + ai.m_strFileName;
            f = new File( strAudioPath );
        }
        else
        {
            f = getDir( ai.m_strFileName, Context.MODE_PRIVATE );
        }
        // list() returns null when the folder is missing or unreadable; then nothing is deleted
        // and the method simply returns.
        String[] children = f.list();
        if( children == null )
        {
        }
        else
        {
            // Only entries directly inside the song folder are deleted; each is checked with
            // exists() before delete(). The folder itself is removed after its contents, because
            // File.delete succeeds on a folder only when it is empty.
            for( int i = 0; i < children.length; i++ )
            {
                String filename = children[i];
                File fFile = new File( f.getAbsolutePath() + "/" + filename );
                if( fFile.exists() )
                {
                    fFile.delete();
                }
            }
            f.delete();
        }
    }
    // L i s t  A d a p t e r
    class ListAdapter extends BaseAdapter
    {
        /**
         * The adapter reads m_myAudio from the activity on every call and holds no list of its
         * own, so callers change m_myAudio and then call notifyDataSetChanged.
         */
        LayoutInflater m_Inflater;
        int m_nLayout;
        public ListAdapter( Context context, int alayout )
        {
            m_Inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            m_nLayout = alayout;
        }
        @Override
        public int getCount()
        {
            // The count is the number of songs; the store footer is added by the ListView itself
            // and is not counted here.
            int nCount = 0;
            if( m_myAudio != null )
                nCount = m_myAudio.size();
            return nCount;
        }
        @Override
        public String getItem( int nPos )
        {
            // getItem returns the song's display name and getItemId returns the position; the row
            // tap handler does not use either and indexes m_myAudio directly.
            String strData = "";
            if( m_myAudio != null )
                strData = m_myAudio.get( nPos ).m_strAudioName;
            return strData;
        }
        @Override
        public long getItemId( int nPos )
        {
            return nPos;
        }
        @Override
        public View getView( int nPos, View convertView, ViewGroup parent )
        {
            // Recycled rows are reused, so every view and listener below is set again on each
            // call; otherwise a reused row would keep the previous song's data or handlers.
            if( convertView == null )
            {
                convertView = m_Inflater.inflate( m_nLayout, parent, false );
            }
            // AI is final so the click handlers below capture this row's own song and not whatever
            // the row shows after being recycled.
            final AudioInfo AI = m_myAudio.get( nPos );
            ImageView img = (ImageView)convertView.findViewById( R.id.audioselect_img_audio );
            if( AI.m_Bitmap == null )
            {
                img.setImageResource( R.drawable.icon );
            }
            else
            {
                img.setImageBitmap( AI.m_Bitmap );
            }
            TextView tvName = (TextView)convertView.findViewById( R.id.audioselect_tv_name );
            TextView tvPrice = (TextView)convertView.findViewById( R.id.audioselect_tv_price );
            TextView tvPlayTime = (TextView)convertView.findViewById( R.id.audioselect_tv_playtime );
            TextView tvHighScore = (TextView)convertView.findViewById( R.id.audioselect_tv_highscore );
            RatingBar rb = (RatingBar)convertView.findViewById( R.id.audioselect_ratebar );
            ImageButton viewPurchase = (ImageButton)convertView.findViewById( R.id.audioselect_btn_purchase );
            final ImageButton viewDelete = (ImageButton)convertView.findViewById( R.id.audioselect_btn_delete );
            // Seconds are split into minutes and zero-padded seconds; for example, 125 becomes "
            // 2min 05sec".
            String strPlayTime = String.format( "   %dmin %02dsec", AI.m_nPlayTime / 60, AI.m_nPlayTime % 60 );
            String strPrice = "";
            // Only songs with a price above zero show a price and a purchase button. For example,
            // 100 is shown as "100" followed by the money_view string.
            if( AI.m_nPrice > 0 )
            {
                strPrice = String.format( "%d%s", AI.m_nPrice, getResources().getString( R.string.money_view ) );
                viewPurchase.setVisibility( View.VISIBLE );
                viewPurchase.setOnClickListener( new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Purchase
                        m_PurchaseAudio = AI;
                        // The product id is chosen from the price; only 100 and 200 map to an id,
                        // and any other price shows a toast and leaves m_PurchasePID as it was.
                        switch( AI.m_nPrice )
                        {
                        case 100:
                            m_PurchasePID = "YOUR_PID_100";
                            break;
                        case 200:
                            m_PurchasePID = "YOUR_PID_200";
                            break;
                        default:
                            Toast.makeText( ActivityAudioSelect.this, "PID Code wrong...", Toast.LENGTH_SHORT ).show();
                            break;
                        }
                    }
                } );
            }
            else
            {
                viewPurchase.setVisibility( View.INVISIBLE );
            }
            // The delete button appears only after a long press has set m_bDeleteBTN; otherwise it
            // is hidden, so a plain tap on the row can only start the song.
            if( AI.m_bDeleteBTN )
            {
                viewDelete.setVisibility( View.VISIBLE );
                viewDelete.setBackgroundResource( R.drawable.button_delete );
                viewDelete.setOnClickListener( new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Delete
                        viewDelete.setBackgroundResource( R.drawable.button_delete_click );
                        // The confirmation message puts the song name in brackets above the dialog
                        // title text.
                        String strMsg = String.format( "[%s]\n%s", AI.m_strAudioName, getResources().getString( R.string.audioselect_file_delete_dlg_title ) );
                        String strTitle = getResources().getString( R.string.audioselect_file_delete_dlg_title );
                        String strDelete = getResources().getString( R.string.audioselect_file_delete );
                        String strCancel = getResources().getString( R.string.audioselect_file_delete_cancel );
                        new AlertDialog.Builder( ActivityAudioSelect.this ).setTitle( strTitle ).setMessage( strMsg ).setPositiveButton( strDelete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // The flag is cleared first, so the row no longer shows its delete
                                // button when the list redraws. Then the files, the database row
                                // and the purchase entry are removed.
                                AI.m_bDeleteBTN = false;
                                // refresh
                                m_myAudioListAdapter.notifyDataSetChanged();
                                // Delete audio file
                                setAudioFileDelete( AI );
                                DataManager db = new DataManager( ActivityAudioSelect.this );
                                db.deleteAudioData( AI.m_nAudioIDX );
                                // delete purchase list
                                if( AI.m_nAudioIDX > 0 )
                                {
                                    // Only song indices above zero have a purchase entry to
                                    // delete.
                                    DataSaveFile.getInstance().deletePurchaseList( AI.m_nAudioIDX );
                                }
                                // The index is copied first, and every entry in m_myAudio with
                                // that index is removed, duplicates included. Removing through the
                                // iterator keeps the loop from failing on a changed list.
                                int nAudioIDX = AI.m_nAudioIDX;
                                // List에서 제거
                                Iterator<AudioInfo> iter = m_myAudio.iterator();
                                while( iter.hasNext() )
                                {
                                    if( nAudioIDX == iter.next().m_nAudioIDX )
                                        iter.remove();
                                }
                                m_myAudioListAdapter.notifyDataSetChanged();
                            }
                        } ).setNegativeButton( strCancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Cancel just clears the flag, which hides the delete button again
                                // on redraw.
                                AI.m_bDeleteBTN = false;
                                // refresh
                                m_myAudioListAdapter.notifyDataSetChanged();
                            }
                        } ).show();
                    }
                } );
            }
            else
            {
                viewDelete.setVisibility( View.INVISIBLE );
            }
            // Result audio after play
                CAudioResult ar = DataSaveFile.getInstance().getAudioResult( AI.m_nAudioIDX );
                // Rows show "No Play" and an empty rating until DataSaveFile has a result for this
                // song index.
                String strAudioName = String.format( "%s", AI.m_strAudioName );
                String strDesc = "No Play";
                if( ar != null )
                {
                    // Every result array is indexed [button type][level] with the cached
                    // selection. For example, three keys and normal read index [0][1], the same
                    // pair shown in the options summary.
                    AI.m_nHighScore = ar.m_nHighScore[m_nSelButton][m_nSelLevel];
                    rb.setRating( ar.m_nKrazyRate[m_nSelButton][m_nSelLevel] );
                    strDesc = String
                            .format( "Score[ %d ]    Combo[ %d ]\nK[ %d ] G[ %d ] B[ %d ] M[ %d ]\n", ar.m_nHighScore[m_nSelButton][m_nSelLevel],
                                    ar.m_nMaxCombo[m_nSelButton][m_nSelLevel], ar.m_nKrazy[m_nSelButton][m_nSelLevel], ar.m_nGood[m_nSelButton][m_nSelLevel],
                                    ar.m_nBad[m_nSelButton][m_nSelLevel], ar.m_nMiss[m_nSelButton][m_nSelLevel] );
                }
                else
                {
                    // The rating is reset explicitly because a recycled row may still show the
                    // previous song's stars.
                    rb.setRating( 0.0f );
                }
                tvName.setText( strAudioName );
                tvPrice.setText( strPrice );
                tvPlayTime.setText( strPlayTime );
                tvHighScore.setText( strDesc );
            return convertView;
        }
    }
    //----------------------------------------------------------------------------------------- //
    void SoundPoolPlay( int nType )
    {
        // Each call hands a sound request to ActivityMain through its event handler; this screen
        // does not play sounds itself.
        switch( nType )
        {
        case SP_CLICK :
            // Both sounds go to ActivityMain with the same event code; only the sound id differs.
            // Types other than SP_CLICK and SP_CHECK play nothing.
            ActivityMain.getActivity().PostEventHandler( ActivityMain.EV_PLAY_SOUND, ActivityMain.SP_CLICK, 0, null );
            break;
        case SP_CHECK :
            ActivityMain.getActivity().PostEventHandler( ActivityMain.EV_PLAY_SOUND, ActivityMain.SP_CHECK, 0, null );
            break;
        }
    }
    //----------------------------------------------------------------------------------------- //
    enum eSERVICE_TYPE
    {
        /**
         * Only eST_DEBUG is referenced, as the value of the field m_eST.
         */
        eST_DEBUG, eST_RELEASE,
    }
}
//------------------------------------------------------------------------------------------------//

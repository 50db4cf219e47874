/*
 * Builds the options screen, where each toggle, the seek bar and the buttons write straight into
 * the shared COptionData object from DataSaveFile, which onDestroy then saves. Moving songs
 * between private app directories and the card happens in a background thread. The thread reads
 * the song rows from DataManager, copies each song's files and deletes the source copies only if
 * nothing failed. It reports progress to m_Handler through message codes. The handler updates the
 * shared progress dialog on the UI thread, and on the final code it sets and saves m_bUseSD and
 * updates its toggle. getTotalAudioFileSize and DeleteAllAudioFile walk the same per-song
 * directory layout that both threads copy.
 */
package kr.co.zenrora.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.zenrora.util.DataManager;
import kr.co.zenrora.util.DataSaveFile;
import kr.co.zenrora.util.MemoryStatus;
import kr.co.zenrora.vo.AudioInfo;

/**
 * 옵션 액티비티
 */
public class ActivityOption extends Activity
{
    static int                      m_nIDX                = 0;
    
    /**
     * Shared by m_SDUsed, m_LocalMemoryUsed and m_Handler, all of which run on the UI thread. Each
     * new move dismisses any dialog left here before showing its own, and the handler ignores
     * every message while this is null.
     */
    private ProgressDialog          m_dlgProgress;           // 진행 다이얼로그
    /**
     * Created lazily by Vibrate the first time a vibration sample plays, and cancelled in
     * onDestroy. It stays null if no vibration choice is ever made on this screen.
     */
    private Vibrator                m_Vibrator           = null;                                //  바이브레이션    
    
    /**사운드(게임) 동기화 조절 바*/
    private SeekBar                 m_SB_AudioSync        = null;
    
    /**
    * 메모리 장치 선택 값
    */
    enum eMEMORY_TYPE
    {
        /**
         * Chooses which store DeleteAllAudioFile clears. getTotalAudioFileSize measures the card
         * only for eMT_SD_MEMORY and measures private storage for both other values.
         */
        eMT_LOCAL_MEMORY,
        eMT_SD_MEMORY,
        /**
         * Only DeleteAllAudioFile treats this value as covering both stores. The delete-all button
         * is its one user here.
         */
        eMT_BOTH
    }
    
    /**
     * SeekBar 단위 값
     */
    private final int               m_nSyncRate         = 20;
		
    /**
     * OnCreate Method 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        System.gc();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.option);
        // Tells the main activity which screen is showing before any listener on this screen can
        // run.
        ActivityMain.getActivity().setPlayerPosition(ActivityMain.ePLAYER_POSITION.ePLAYERPOS_OPTION);
        
        // 옵션 데이터 얻기
        DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
        
        // BGM스위치 설정
        ToggleButton tgb_bgm = (ToggleButton) findViewById(R.id.tgb_bgm);
        // Turning BGM on starts playback at once through the main activity, and turning it off
        // stops it. The flag is only written into the shared option object here; it reaches
        // storage at the next saveOptionData call, in onDestroy or after a storage move.
        tgb_bgm.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View v)
            {
                // The option object is fetched again inside each listener instead of being
                // captured from onCreate. Each click therefore writes to whatever object
                // getOptionData returns at click time.
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                od.m_bBGM = ((ToggleButton) v).isChecked();
                
                if (od.m_bBGM == true)
                {
                    ActivityMain.getActivity().BGM_Play();
                }
                else
                {
                    ActivityMain.getActivity().BGM_Stop();
                }
            }
        });
        
        // GameVoice스위치 설정
        ToggleButton tgb_gamevoice = (ToggleButton) findViewById(R.id.tgb_gamevoice);
        tgb_gamevoice.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                
                // Only the flag is stored; nothing else on this screen reacts to the game voice
                // setting.
                od.m_bGameVoice = ((ToggleButton) v).isChecked();
            }
        });
        
        // 진동 설명 설정
        TextView tv = (TextView) findViewById(R.id.TextView02);
        
        // Restores the description label for the stored vibration type. Any other value, including
        // the off value, leaves the label text from the layout unchanged.
        switch(od.m_byVibration)
        {
            case DataSaveFile.VIBRATION_TYPE_NORMAL:
            {
                tv.setText(getResources().getString(R.string.option_vibration) + " : " + getResources().getString(R.string.vibration_normal_note));
            }break;
            
            case DataSaveFile.VIBRATION_TYPE_LONG:
            {
                tv.setText(getResources().getString(R.string.option_vibration) + " : " + getResources().getString(R.string.vibration_long_note));
            }break;
            
            default:break;
        }
        
        
        // 진동 스위치 토글 설정
        ToggleButton tgb_vibration = (ToggleButton) findViewById(R.id.tgb_vibration);
        // The toggle has already changed state when this runs. Turning it on opens a chooser that
        // cannot be cancelled. Picking an item keeps the toggle on, while the close button sets
        // vibration back to none and unchecks the toggle, so leaving the chooser without a choice
        // ends with vibration off.
        tgb_vibration.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View v)
            {   
                boolean bChecked = ((ToggleButton)v).isChecked();
                
                if (bChecked == true)
                {
                    // 스위치 On : 진동 설정 AlertBox
                    new AlertDialog.Builder(ActivityOption.this)
                    .setIcon(R.drawable.icon)
                    .setCancelable(false)
                    .setTitle("진동설정")
                    .setOnKeyListener(new DialogInterface.OnKeyListener() 
                    {                        
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {                      
                            // Returning true consumes the search key so it cannot act while the
                            // chooser is open. Every other key falls through to the dialog's
                            // normal handling.
                            return (KeyEvent.KEYCODE_SEARCH == event.getKeyCode());
                        }
                    })                    
                    .setItems(new String[] {getResources().getString(R.string.vibration_normal_note), getResources().getString(R.string.vibration_long_note)}, new DialogInterface.OnClickListener() 
                    {                        
                        public void onClick(DialogInterface dialog, int which)
                        {
                            TextView tv = (TextView)ActivityOption.this.findViewById(R.id.TextView02);
                            DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                            
                            // which is the index in the array given to setItems: 0 is the
                            // normal-note entry and 1 the long-note entry, in that order.
                            switch(which)
                            {
                                // 일반 노트 선택
                                case 0:
                                {
                                    // Each choice plays a sample vibration so the user can feel
                                    // it: 100 ms for normal notes and 1500 ms for long notes. The
                                    // label is then updated to name the choice.
                                    od.m_byVibration = DataSaveFile.VIBRATION_TYPE_NORMAL;
                                    
                                    // 진동하라~
                                    Vibrate(100);
                                    tv.setText(getResources().getString(R.string.option_vibration) + " : " + getResources().getString(R.string.vibration_normal_note));
                                }break;
                                
                                // 롱 노트 선택
                                case 1:
                                {
                                    od.m_byVibration = DataSaveFile.VIBRATION_TYPE_LONG;
                                    
                                    // 진동하라~
                                    Vibrate(1500);
                                    tv.setText(getResources().getString(R.string.option_vibration) +  " : " + getResources().getString(R.string.vibration_long_note));                                    
                                }break;
                                
                                default:break;
                            }
                            
                            // After either choice a warning dialog follows. Its close button has
                            // no listener, so dismissing it changes nothing.
                            new AlertDialog.Builder(ActivityOption.this)
                            .setIcon(R.drawable.icon)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.option_vibration_title))
                            .setMessage(getResources().getString(R.string.option_vibration_warning))
                            .setPositiveButton(getResources().getString(R.string.btn_close), null)
                            .show();
                        }                        
                    })
                    .setPositiveButton(getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                            // Closing the chooser without picking undoes the click. The type
                            // returns to none, and the toggle is unchecked; setChecked does not
                            // fire this click listener again.
                            od.m_byVibration = DataSaveFile.VIBRATION_TYPE_NONE;
                            
                            ToggleButton tbg = (ToggleButton) ActivityOption.this.findViewById(R.id.tgb_vibration);
                            tbg.setChecked(false);
                            
                            // 진동 설명 변경
                            TextView tv = (TextView)ActivityOption.this.findViewById(R.id.TextView02);
                            tv.setText(getResources().getString(R.string.option_vibration));
                        }
                    })
                    .show();
                }
                else
                {
                    // 진동 설정 끔
                    DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                    // Turning vibration off needs no dialog. The type and the label are reset at
                    // once.
                    od.m_byVibration = DataSaveFile.VIBRATION_TYPE_NONE;
                    
                    // 진동 설명 변경
                    TextView tv = (TextView)ActivityOption.this.findViewById(R.id.TextView02);
                    tv.setText(getResources().getString(R.string.option_vibration));
                }
            }
        });
        
        // 페이스북 연동 설정
        ToggleButton tgb_facebook = (ToggleButton) findViewById(R.id.tgb_facebook);
        tgb_facebook.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                
                // The flag is stored before the event is posted, so the option already holds the
                // new value when the main activity receives EV_FACEBOOK or EV_FACEBOOK_LOGOUT.
                od.m_bFacebook = ((ToggleButton) v).isChecked();
                
                // 페이스북 연동
                if (od.m_bFacebook == true)
                {
                    // EV_FACEBOOK is posted when linking is turned on and EV_FACEBOOK_LOGOUT when it is turned off.
                    ActivityMain.getActivity().PostEventHandler(ActivityMain.EV_FACEBOOK, 0,  0, null);
                }
                // 페이스북 연동 해제
                else
                {
                    ActivityMain.getActivity().PostEventHandler(ActivityMain.EV_FACEBOOK_LOGOUT, 0,  0, null);
                }
            }
        });
        
        // 오디오 동기화 조절 설정
        m_SB_AudioSync = (SeekBar)findViewById(R.id.seek_audio_sync);    
        // The listener is registered before the stored offset is applied further down. The
        // setProgress call there therefore also refreshes the label through onProgressChanged.
        m_SB_AudioSync.setOnSeekBarChangeListener(OnAudioSyncListener);
          
        // 오디오 디폴트 버튼
        Button btn_default = (Button)findViewById(R.id.btn_seek_default);
        btn_default.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View arg0)
            {
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                
                // The reset only works while auto sync is off, which matches the disabled seek
                // bar. With auto sync on, the click does nothing.
                if (od.m_bAutoSync == false)
                {
                    // 음악 동기화 조절 핸들러 설정
                    TextView tv = (TextView)findViewById(R.id.sync_value);
        
                    // nCenter and nProg are both half the maximum, so the offset written and shown
                    // is always 0 ms. For example, with a maximum of 100 both are 50, and 50 − 50
                    // gives 0.
                    int nCenter = m_SB_AudioSync.getMax() / 2;
                    int nProg = m_SB_AudioSync.getMax() / 2;
                    // If the bar actually moves, setProgress also fires onProgressChanged, which
                    // writes the same 0 ms label.
                    m_SB_AudioSync.setProgress(nProg);
        
                    tv.setText(String.format("%d ms", nProg - nCenter));
    
                    od.m_nAudioSync = nProg - nCenter;
                }
            }
        });
        
        
        // 음악 삭제 버튼
        Button btn_audio_delete = (Button)findViewById(R.id.btn_audio_delete);
        btn_audio_delete.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                new AlertDialog.Builder(ActivityOption.this)
                .setMessage(getResources().getString(R.string.option_audio_delete))                
                .setPositiveButton(getResources().getString(R.string.option_delete_button), new DialogInterface.OnClickListener()
                {
                    // The files are deleted before the database rows because DeleteAllAudioFile
                    // finds each song's directories through those rows; after deleteAudioData it
                    // would find none. The purchase list is cleared last.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 모든 음악 파일 삭제
                        DeleteAllAudioFile(eMEMORY_TYPE.eMT_BOTH);
                        
                        DataManager db = new DataManager(ActivityOption.this);
                        
                        // 데이터 베이스 음악 데이터 삭제 
                        db.deleteAudioData();
                                                
                        // 구매 정보 삭제 
                        DataSaveFile.getInstance().deletePurchaseList(0);
                    }
                })
                
                .setNegativeButton(getResources().getString(R.string.store_purchase_cancel), null)
                .show();                
            }
        });
        
        ToggleButton tgb_autosync = (ToggleButton)findViewById(R.id.tgb_autosync);
        
        // Auto sync disables the manual seek bar and swaps the default button's background, and
        // turning it off reverses both. The explanation dialog appears only when switching auto
        // sync on.
        tgb_autosync.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View v)
            {
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();          
                
                od.m_bAutoSync = ((ToggleButton)v).isChecked();
                
                Button btn = (Button)findViewById(R.id.btn_seek_default);
                
                if (od.m_bAutoSync == true)
                {
                    m_SB_AudioSync.setEnabled(false);
                    
                    btn.setBackgroundResource(R.drawable.option_button_default);
                }
                else
                {
                    m_SB_AudioSync.setEnabled(true);
                    
                    btn.setBackgroundResource(R.drawable.option_btn_default);                
                }
                                
                if (od.m_bAutoSync == true)
                {
                    new AlertDialog.Builder(ActivityOption.this)
                    .setIcon(R.drawable.icon)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.option_autosync_title))
                    .setMessage(getResources().getString(R.string.option_autosync_message))
                    .setPositiveButton(getResources().getString(R.string.btn_close), null)
                    .show();
                }
            }
        });
        
        // 옵션 -> 체크박스 UI 설정
        tgb_bgm.setChecked(od.m_bBGM);
        // setChecked on these toggles does not run their click listeners. Restoring the saved
        // state here therefore opens no dialogs, posts no Facebook events and starts no music.
        tgb_gamevoice.setChecked(od.m_bGameVoice);
        
        // Any vibration type above zero counts as on for the toggle.
        if (od.m_byVibration > 0)
        {
            tgb_vibration.setChecked(true);
        }
        else
        {
            tgb_vibration.setChecked(false);
        }
        
        tgb_facebook.setChecked(od.m_bFacebook);        
        tgb_autosync.setChecked(od.m_bAutoSync);     
        
        int nCenter = m_SB_AudioSync.getMax() / 2;        
        // Converts the stored milliseconds back to a bar position as offset / m_nSyncRate +
        // center. With a maximum of 100 and a stored −60 ms this gives −3 + 50 = 47. Integer
        // division truncates toward zero, so a stored 50 ms maps to 2 steps, which the bar would
        // read as 40 ms.
        m_SB_AudioSync.setProgress((od.m_nAudioSync / m_nSyncRate) + nCenter);
        
        tv = (TextView)findViewById(R.id.sync_value);        
        // The label is set from the stored value after setProgress, overwriting what
        // onProgressChanged wrote. It therefore shows the exact saved milliseconds even when the
        // bar position was truncated.
        tv.setText(String.format("%d ms", od.m_nAudioSync));
        
        // Applies the same rule as the auto sync listener, disabling the bar and swapping the
        // button background, to the restored state.
        if (od.m_bAutoSync == true)
        {
            m_SB_AudioSync.setEnabled(false);
            
            btn_default.setBackgroundResource(R.drawable.option_button_default);
        }
        else
        {
            m_SB_AudioSync.setEnabled(true);
            
            btn_default.setBackgroundResource(R.drawable.option_btn_default);
        }
        
        // ToggleButton SD Memory SET
        ToggleButton tgb_sdmem = (ToggleButton)findViewById(R.id.tgb_sdmemory);        
        // The listener below commits a new value directly only in the not-mounted case, and then
        // only false. In every other case m_Handler commits the value after a move ends.
        tgb_sdmem.setChecked(od.m_bUseSD);
        
        tgb_sdmem.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View v)
            {
                // bChecked is the state the click asked for, because the toggle has already
                // flipped by the time this runs.
                boolean bChecked = ((ToggleButton)v).isChecked();
                
                // SD 카드 메모리 사용 하겠다 
                if (bChecked == true)
                {                
                    // SD 카드가 삽입 되어 있다면 
                    if (Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED))
                    {
                        // Confirming runs m_SDUsed, which checks free space and starts the move.
                        // Cancelling leaves the option and the files as they were.
                        new AlertDialog.Builder(ActivityOption.this)
                        .setIcon(R.drawable.icon)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.option_sd_memory))
                        .setMessage(getResources().getString(R.string.option_sd_memory_select_sdcard))
                        .setPositiveButton(getResources().getString(R.string.option_sd_memory_used), m_SDUsed)
                        .setNegativeButton(getResources().getString(R.string.option_sd_memory_cancel), null)
                        .show();
                    }
                    else
                    {                        
                        new AlertDialog.Builder(ActivityOption.this)
                        .setIcon(R.drawable.icon)
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.netnotice_title))
                        .setMessage(getResources().getString(R.string.option_sd_not_mount))
                        .setPositiveButton(getResources().getString(R.string.btn_close), null)
                        .show();    
                        
                        boolean bState = false;
                        
                        DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                        
                        // Without a mounted card the option is forced to local memory and saved at
                        // once, without moving any files.
                        od.m_bUseSD = bState;
                        
                        DataSaveFile.getInstance().saveOptionData();
                        
                        ((ToggleButton)v).setChecked(bState);
                    }
                }
                else
                {
                    // Switching to local memory asks for confirmation first. m_LocalMemoryUsed
                    // then checks the card and free space and starts the reverse move.
                    new AlertDialog.Builder(ActivityOption.this)
                    .setIcon(R.drawable.icon)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.option_local_memory))
                    .setMessage(getResources().getString(R.string.option_sd_memory_select_localmemory))
                    .setPositiveButton(getResources().getString(R.string.option_sd_memory_used), m_LocalMemoryUsed)
                    .setNegativeButton(getResources().getString(R.string.option_sd_memory_cancel), null)
                    .show();
                }                                
                
                // 실제 상태 변경은 메모리 이동 완료 후 처리
                ((ToggleButton)v).setChecked(!bChecked);
            }
        });
        
        ToggleButton tgb_notlongnote = (ToggleButton)findViewById(R.id.tgb_nonelongnote);
        tgb_notlongnote.setChecked(od.m_bLongNote);
        
        tgb_notlongnote.setOnClickListener(new View.OnClickListener()
        {            
            public void onClick(View v)
            {
                DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                
                // The flag is stored either way, but only turning it off shows an explanation
                // dialog.
                od.m_bLongNote = ((ToggleButton)v).isChecked();
                
                if (od.m_bLongNote == false)
                {
                    new AlertDialog.Builder(ActivityOption.this)
                    .setIcon(R.drawable.icon)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.netnotice_title))
                    .setMessage(getResources().getString(R.string.option_longnote_description))
                    .setNegativeButton(getResources().getString(R.string.option_longnote_close), null)
                    .show();
                }
            }
        });
    }
    
    /**
     * The label follows the thumb on every change, but the option value is written only when a
     * drag ends. A position converts to milliseconds as (progress − max/2) × m_nSyncRate, which is
     * 20. With a maximum of 100, progress 55 gives 5 × 20 = 100 ms and progress 40 gives −200 ms.
     */
    private SeekBar.OnSeekBarChangeListener OnAudioSyncListener = new SeekBar.OnSeekBarChangeListener()
    {        
        public void onStopTrackingTouch(SeekBar sb)
        {
            int nCenter = sb.getMax() / 2;
            
            DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
            
            // setProgress from code does not start or end tracking. That is why the default button
            // and onCreate set m_nAudioSync themselves.
            od.m_nAudioSync = (sb.getProgress() - nCenter) * m_nSyncRate;
        }
        
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // This uses the field instead of the seekBar argument, which is the same bar because
            // this listener is attached only to m_SB_AudioSync. fromUser is ignored, so
            // programmatic changes update the label too.
            int nCenter = m_SB_AudioSync.getMax() / 2;
            
            int nVal = (progress - nCenter) * m_nSyncRate;
            
            TextView tv = (TextView)findViewById(R.id.sync_value);
            
            tv.setText(String.format("%d ms", nVal));            
        }
    };
    
    /**
     * SD카드가 장착된 경우 사용 처리
     * DESCRIPTION : SDCARD 여부 판단, SDCARD 메모리 부족 판단, 파일이동, 파일 삭제 처리
     */    
    DialogInterface.OnClickListener m_SDUsed = new DialogInterface.OnClickListener()
    {
        // lTotalSize is the local songs' bytes plus 500000 per song, as computed by
        // getTotalAudioFileSize. The move starts only when the card reports at least that much
        // free space, compared directly with the byte total.
        public void onClick(DialogInterface arg0, int arg1)
        {            
            // 총 음악 파일의 전체용량
            long lTotalSize = getTotalAudioFileSize(eMEMORY_TYPE.eMT_LOCAL_MEMORY);
            long lAvailable = MemoryStatus.getInstance().getAvailableExternalMemorySize();  
            
            // SD카드로 이동하려는 음악파일의 용량이 SD카드의 비어있는 공간보다 큰 경우 처리 
            if (lAvailable < lTotalSize)
            {
                // SD카드 메모리 부족 Alert
                String strMsg = String.format("%s%dKbyte", getResources().getString(R.string.option_sd_memory_to_sd_error_msg), lTotalSize / 1000);
                        
                // The message shows the needed size as lTotalSize / 1000, truncated. For example,
                // 7,500,000 bytes appears as 7500Kbyte. Nothing else changes.
                new AlertDialog.Builder(ActivityOption.this)
                .setIcon(R.drawable.icon)
                .setTitle(getResources().getString(R.string.option_sd_memory_error_title))
                .setMessage(strMsg)                
                .setPositiveButton(getResources().getString(R.string.btn_close), null)
                .show();
            }
            else           
            {
                // SD 카드가 삽입 되어 있는지 판단 
                if (!Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED))
                {
                    // The mount state is checked again because the card can be removed between the
                    // toggle's check and this confirmation. Nothing moves, and the toggle keeps
                    // its previous state.
                    Toast.makeText(ActivityOption.this, "Unmounted SD Card!!!!", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // 진행 표시줄 DIALOG 닫기 
                    if (m_dlgProgress != null)
                    {
                        // A dialog left over from an earlier move is dismissed first, because
                        // m_Handler dismisses the dialog without clearing the field.
                        m_dlgProgress.dismiss();
                        m_dlgProgress = null;
                    }       
                    
                    // 진행 표시줄 DIALOG 설정
                    m_dlgProgress = ProgressDialog.show(ActivityOption.this, getResources().getString(R.string.option_sd_memory_copy_title), getResources().getString(R.string.option_sd_memory_copy_ready));
                    
                    ThreadSDCardMove thread = new ThreadSDCardMove(m_Handler);                    
                    // setDaemon has to come before start, since Java rejects it once the thread is
                    // alive. The thread reaches the UI only through the handler's messages.
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    };
    
    /**
     * 로컬 메모리 사용 처리
     * DESCRIPTION : SD카드로 부터 음악 파일을 이동 처리
     */
    DialogInterface.OnClickListener m_LocalMemoryUsed = new DialogInterface.OnClickListener()
    {
        // Same flow as m_SDUsed but in the other direction. Without a mounted card there is
        // nothing to move, and the option stays on the card.
        public void onClick(DialogInterface arg0, int arg1)
        {           
            if (!Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED))
            {
                Toast.makeText(ActivityOption.this, "Unmounted SD Card!!!!", Toast.LENGTH_LONG).show();
                return;
            }
            // SD카드 음악 파일 용량 구하기
            long lTotalSize = getTotalAudioFileSize(eMEMORY_TYPE.eMT_SD_MEMORY);
            // The card songs' bytes plus 500000 per song are compared with the free space that
            // MemoryStatus reports for internal storage.
            long lAvailable = MemoryStatus.getInstance().getAvailableInternalMemorySize();  
            
            // 로컬 메모리로 이동하려는 음악파일의 용량이 로컬메모리의 비어있는 공간의 용량보다 큰 경우 처리 
            if (lAvailable < lTotalSize)
            {
                // 로컬 메모리 부족 Alert
                String strMsg = String.format("%s%dKbyte", getResources().getString(R.string.option_sd_memory_to_local_error_msg), lTotalSize / 1000);
                        
                // As in m_SDUsed, the needed size is shown in thousands of bytes and no files
                // move.
                new AlertDialog.Builder(ActivityOption.this)
                .setIcon(R.drawable.icon)
                .setTitle(getResources().getString(R.string.option_sd_memory_error_title))
                .setMessage(strMsg)                
                .setPositiveButton(getResources().getString(R.string.btn_close), null)
                .show();
            }
            else
            {
                // 진행 표시줄 Dialog 닫기
                if (m_dlgProgress != null)
                {
                    m_dlgProgress.dismiss();
                    // Clears the dialog from an earlier move, which m_Handler dismissed but left
                    // set.
                    m_dlgProgress = null;
                }    
                
                // 진행 표시줄 Dialog 설정
                m_dlgProgress = ProgressDialog.show(ActivityOption.this, getResources().getString(R.string.option_sd_memory_copy_title), getResources().getString(R.string.option_sd_memory_copy_ready));
                
                ThreadLocalMemoryMove thread = new ThreadLocalMemoryMove(m_Handler);                
                thread.setDaemon(true);
                // Runs like the card-bound move, and its final message is 3 on success.
                thread.start();
            }
        }
    };
    
    /**
     * 로컬 메모리 음악파일 SD카드로 이동 쓰레드
     */
    class ThreadSDCardMove extends Thread
    {
        /**
         * Both callers pass the activity's m_Handler, so this field holds that same handler.
         */
        Handler m_Handler;
                
        public ThreadSDCardMove(Handler h)
        {
            m_Handler = h;
        }
        
        /**
         * Copies every file of every song from its private getDir directory to
         * KrazyRain/<m_strFileName> on the card, then deletes the local copies if every file was
         * copied. Message 2 is sent even when there are no audio rows, so the option still
         * switches to the card.
         */
        public void run()
        {
            Message msgSend;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            // Set by a failed copy; the originals are then kept where they are.
            boolean bCopyFail = false;
            // A 20,480-byte buffer reused for every file in the run.
            byte[] buf = new byte[10 * 2048];
            int nRead;
            
            // 데이터 베이스 매니저
            DataManager dm = new DataManager(ActivityOption.this);
            // Song rows come from a fresh DataManager on this background thread. A null result
            // skips all copying and deletion.
            AudioInfo[] ai = dm.selectAudioData(0);
            
            if (ai != null)
            {                        
                File sdcard = Environment.getExternalStorageDirectory();
                // The root folder is created first; mkdirs does nothing when it already exists.
                // The rebuilt path below gains a trailing slash so song folder names can be
                // appended to it.
                String strSDRoot = sdcard.getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT;   
                
                (new File(strSDRoot)).mkdirs();
                
                strSDRoot = sdcard.getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT + "/";
                
                // 로컬 메모리에서 SD카드로 파일 이동
                for (int i = 0; i < ai.length; i++)
                {
                    // what 0 carries the 1-based song number in arg1, the song count in arg2 and
                    // the song name in obj. It is sent before that song is copied, so the third of
                    // five songs shows as (3/5).
                    msgSend = Message.obtain(m_Handler, 0, i + 1, ai.length, ai[i].m_strAudioName);
                    m_Handler.sendMessage(msgSend);                    
                                        
                    (new File(strSDRoot + ai[i].m_strFileName)).mkdirs();                    
                    
                    // getDir returns the private directory for this name and creates it if it is
                    // missing. A song without local files therefore lists an empty array, not
                    // null.
                    File localDir = getDir(ai[i].m_strFileName, Context.MODE_PRIVATE);
                                        
                    String[] children = localDir.list();
                    // list returns null on an I/O error. That song is then skipped without marking
                    // a failure.
                    if (children != null)
                    {
                        for (int k = 0; k < children.length; k++) 
                        {
                            String filename = children[k];
                            
                            File f = new File(localDir.getAbsolutePath(), filename);
                            
                            if (f.exists())
                            {                            
                                // Only the direct children of the song directory are copied, each
                                // to the same name under PATH_SD_MEMORY_ROOT/<m_strFileName>.
                                // FileOutputStream creates the target or truncates an existing
                                // one.
                                File fSD_File = new File(strSDRoot + ai[i].m_strFileName + "/" + filename);
                                                                
                                try
                                {
                                    fis = new FileInputStream(f);
                                    fos = new FileOutputStream(fSD_File);
    
                                    while (true)
                                    {
                                        nRead = fis.read(buf);
    
                                        // read blocks until at least one byte is available or
                                        // returns −1 at end of file. With a non-empty buffer, the
                                        // loop therefore ends only at end of file.
                                        if (nRead <= 0)
                                        {
                                            break;
                                        }
    
                                        fos.write(buf, 0, nRead);
                                    }
    
                                    // These close the streams on success. The finally block closes
                                    // them again, which has no effect on an already closed file
                                    // stream.
                                    fis.close();
                                    fos.close();
                                }
                                catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                    // One failure sets the flag for the whole run. Copying
                                    // continues so the other files are still copied, but no source
                                    // file is deleted afterward.
                                    bCopyFail = true;
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();                                    
                                    bCopyFail = true;
                                }
                                finally
                                {
                                    // A failed copy closes its files as well.
                                    try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
                                    try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
                                }                                         
                            }
                        }
                    }
                }
                
                // 로컬 메모리 파일 삭제 메시지 
                msgSend = Message.obtain(m_Handler, 1);
                // Message 1 is sent even when a failure means deletion will be skipped, so the
                // dialog briefly shows the delete text either way.
                m_Handler.sendMessage(msgSend);
                // Deletion follows the whole copy loop, and only when every file was copied.
                if (!bCopyFail) DeleteAllAudioFile(eMEMORY_TYPE.eMT_LOCAL_MEMORY);
            }
            
            // 음악 파일 이동 완성 메시지 전송. After a failed copy the songs stay in local memory,
            // and message 3 keeps the option there.
            msgSend = Message.obtain(m_Handler, bCopyFail ? 3 : 2);
            m_Handler.sendMessage(msgSend);
        }
    }
    
    /**
     * SD카드 음악파일 로컬 메모리로 이동 쓰레드
     */
    class ThreadLocalMemoryMove extends Thread
    {
        /**
         * Both callers pass the activity's m_Handler, so this field holds that same handler.
         */
        Handler m_Handler;        
        
        public ThreadLocalMemoryMove(Handler h)
        {
            m_Handler = h;
        }
        
        /**
         * The reverse of ThreadSDCardMove: it copies KrazyRain/<m_strFileName> on the card into
         * each song's getDir directory, deletes the card copies if every file was copied, and ends
         * with message 3 rather than 2.
         */
        public void run()
        {
            Message msgSend;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            // Set by a failed copy; the originals are then kept where they are.
            boolean bCopyFail = false;
            byte[] buf = new byte[10 * 2048];
            int nRead;
            
            // 데이터 베이스 매니저
            DataManager dm = new DataManager(ActivityOption.this);
            AudioInfo[] ai = dm.selectAudioData(0);
            
            if (ai != null)
            {
                File sdcard = Environment.getExternalStorageDirectory();
                // Nothing is created on the card side. A song folder missing from the card lists
                // as null and is skipped without marking a failure.
                String strSDRoot = sdcard.getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT;                                
    
                for (int i = 0; i < ai.length; i++)
                {
                    String strSDFileDir = strSDRoot + "/" + ai[i].m_strFileName;
                    
                    // Carries the same progress layout as the card-bound move: song number, count
                    // and name.
                    msgSend = Message.obtain(m_Handler, 0, i + 1, ai.length, ai[i].m_strAudioName);
                    m_Handler.sendMessage(msgSend);                    
                                        
                    // getDir already creates a missing directory, so mkdirs adds nothing when it
                    // exists.
                    getDir(ai[i].m_strFileName, Context.MODE_PRIVATE).mkdirs();    
                    
                    File f = new File(strSDFileDir);
                    
                    String[] list = f.list();
                    
                    if (list != null)
                    {
                        for (int k = 0; k < list.length; k++)
                        {
                            String filename = list[k];
                            
                            f = new File(strSDFileDir, filename);
                            
                            if (f.exists())
                            {
                                // getDir is called again for each file to find the private
                                // destination directory of this song.
                                File fLocalFile = new File(getDir(ai[i].m_strFileName, Context.MODE_PRIVATE), filename);
                                try
                                {
                                    fis = new FileInputStream(f);
                                    fos = new FileOutputStream(fLocalFile);
    
                                    while (true)
                                    {                                    
                                        nRead = fis.read(buf);
    
                                        if (nRead <= 0)
                                        {
                                            break;
                                        }
    
                                        fos.write(buf, 0, nRead);
                                    }
    
                                    fis.close();
                                    fos.close();
                                }
                                catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                    bCopyFail = true;
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();                                    
                                    bCopyFail = true;
                                }
                                finally
                                {
                                    // A failed copy closes its files as well.
                                    try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
                                    try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
                                }    
                            }
                        }
                    }
                }
                
                // SD카드 파일 삭제 메시지
                msgSend = Message.obtain(m_Handler, 1);
                m_Handler.sendMessage(msgSend);
                // The card copies are removed only when every file was copied. After a failure
                // both stores hold the files that were copied.
                if (!bCopyFail) DeleteAllAudioFile(eMEMORY_TYPE.eMT_SD_MEMORY);
            }
            
            // 파일 이동 완성 메시지. After a failed copy the songs stay on the card, and message 2
            // keeps the option there.
            msgSend = Message.obtain(m_Handler, bCopyFail ? 2 : 3);
            m_Handler.sendMessage(msgSend);
        }
    }
    
    /**
     * Thread 음악파일 메모리 이동 핸들러
     */
    public Handler m_Handler = new Handler()
    {
        // Runs on the thread that created the activity. what 0 is a per-song progress line, 1
        // means deletion has started, 2 means the songs are on the card and 3 means they are in
        // local memory, after a move or after a failed move the other way. While m_dlgProgress is
        // null every message is ignored.
        @Override
        public void handleMessage(Message msg)
        {
            // 다이얼로그 인스턴스가 존재하면
            if (m_dlgProgress != null)
            {
                // One move thread sends these in order: a 0 per song, then a 1 if there were rows,
                // then exactly one 2 or 3.
                switch(msg.what)
                {
                    // 음악 파일 이동 메시지
                    case 0:
                    {
                        // Produces the warning text on one line and then, for example, "[song]
                        // copy-text (2/7)" from the song name, the number and the count.
                        m_dlgProgress.setMessage(String.format("%s\n[%s] %s (%d/%d)", getResources().getString(R.string.option_sd_memory_copy_warning), msg.obj, getResources().getString(R.string.option_sd_memory_copy), msg.arg1, msg.arg2));
                    }break;
                    
                    // 음악 파일 삭제 메시지
                    case 1:
                    {
                        m_dlgProgress.setMessage(getResources().getString(R.string.option_sd_memory_copy_delete));
                    }break;
                    
                    // 로컬 메모리에서 SD카드로 이동 완료 메시지
                    case 2:
                    {
                        m_dlgProgress.setMessage(getResources().getString(R.string.option_sd_memory_copy_complete));
                        // The dialog is dismissed but the field is not cleared. The next move
                        // therefore dismisses it again before replacing it.
                        m_dlgProgress.dismiss();
                        
                        // 옵션데이터 구하기
                        DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                        od.m_bUseSD = true;                        
                        // The value is saved at once instead of waiting for onDestroy, so the
                        // stored storage choice matches where the files now are even if the
                        // process ends.
                        DataSaveFile.getInstance().saveOptionData();
                        
                        // SD메모리 사용 토글 버튼 설정
                        ToggleButton tgb_sdmem = (ToggleButton)findViewById(R.id.tgb_sdmemory);                
                        // setChecked does not run the toggle's click listener, so no new
                        // confirmation dialog opens.
                        tgb_sdmem.setChecked(od.m_bUseSD);
                    }break;
                    
                    // SD카드에서 로컬 메모리로 이동 완료 메시지
                    case 3:
                    {
                        m_dlgProgress.setMessage(getResources().getString(R.string.option_sd_memory_copy_complete));
                        m_dlgProgress.dismiss();
                        
                        // 옵션데이터 구하기
                        DataSaveFile.COptionData od = DataSaveFile.getInstance().getOptionData();
                        // m_bUseSD becomes false here after the move back to local memory has
                        // finished, or after a move to the card failed.
                        od.m_bUseSD = false;                        
                        // The value is saved at once for the same reason as in case 2.
                        DataSaveFile.getInstance().saveOptionData();
                        
                        // SD메모리 사용 토글 버튼 설정
                        ToggleButton tgb_sdmem = (ToggleButton)findViewById(R.id.tgb_sdmemory);                
                        tgb_sdmem.setChecked(od.m_bUseSD);
                    }break;
                    
                    default:break;
                }
            }
        }
    };    	
    
    @Override
    public void onPause()
    {
        // Music stops whenever this screen leaves the foreground and is restarted in onResume
        // through the main activity.
        super.onPause();
        
        // 배경음악 재생 중지
        ActivityMain.getActivity().BGM_Stop();
    }
	
    @Override
    public void onResume()
    {
        // 부모클래스 onResume 메소드 호출
        super.onResume();
        
        // 배경음악 재생시작
        ActivityMain.getActivity().BGM_Play();
    }
    
    @Override
    protected void onDestroy()
    {   
        // The save below writes every option changed through the listeners. m_bUseSD has already
        // been saved by m_Handler or by the not-mounted branch.
        super.onDestroy();
        super.finish();
        
        // 진동 처리 객체 소멸 
        if (m_Vibrator != null)
        {
            // Stops any vibration still running, such as the 1500 ms long-note sample.
            m_Vibrator.cancel();
            m_Vibrator = null;
        }
        
        // 옵션 데이터 저장 	
        DataSaveFile.getInstance().saveOptionData();    	
        System.gc();
    }
    
    /**
     * dispatchKeyEvent Method
     */
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) 
    {  
        // super.dispatchKeyEvent runs first and its result is discarded, so every key still
        // reaches the views. The return value is true only for a search or menu key press, and
        // false for everything else, including key-up events.
        super.dispatchKeyEvent(event);
        
        boolean bHook = false;  
        
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {  
            if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)  // 검색키 막기
            {  
                bHook = true;        
            }  
            else if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)  // 메뉴키 막기  
            {                 
                bHook = true;         
            }  
        }
        
        return bHook; 
    } 
    
    /**
     * 모든 음악파일을 삭제한다.
     */
    void DeleteAllAudioFile(eMEMORY_TYPE eType)
    {
        // Song directories are found through the database rows, so this method must run while
        // those rows exist. With no rows nothing is deleted on either store. It runs on the UI
        // thread for the delete button and on the move threads after a copy.
        DataManager dm = new DataManager(ActivityOption.this);
        AudioInfo[] ai = dm.selectAudioData(0);
        
        if ((eMEMORY_TYPE.eMT_LOCAL_MEMORY == eType || eMEMORY_TYPE.eMT_BOTH == eType) &&
            ai != null)
        {
            for (int i = 0; i < ai.length; i++)
            {
                // getDir creates the directory if it is missing. For a song without local files,
                // an empty directory is therefore made here and removed just below.
                File fDir = getDir(ai[i].m_strFileName, Context.MODE_PRIVATE);
                
                String[] children = fDir.list();
                if (children != null)
                {
                    for (int k = 0; k < children.length; k++) 
                    {
                        String filename = children[k];
                        
                        File f = new File(fDir.getAbsolutePath(), filename);    
                        
                        if (f.exists())
                        {        		         
                            // Only direct children are deleted. File.delete removes a directory
                            // only when it is empty, so fDir.delete succeeds only if every child
                            // went.
                            f.delete();        		         
                        }
                    }
                }                    
                
                fDir.delete();
            }
        }
        
        if (eMEMORY_TYPE.eMT_SD_MEMORY == eType || eMEMORY_TYPE.eMT_BOTH == eType)
        {
            File sdcard = Environment.getExternalStorageDirectory();            
            // The PATH_SD_MEMORY_ROOT folder itself stays in place; only the song folders under it
            // are removed.
            String strSDRoot = sdcard.getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT;       
            
            if (ai != null)
            {
                for (int i = 0; i < ai.length; i++)
                {
                    String strSDFileDir = strSDRoot + "/" + ai[i].m_strFileName;
                    
                    File fDir = new File(strSDFileDir);
                    
                    String[] children = fDir.list();
                    
                    if (children != null)
                    {
                        for (int k = 0; k < children.length; k++) 
                        {
                            String filename = children[k];
                            
                            File f = new File(fDir.getAbsolutePath(), filename);    
                                                
                            if (f.exists())
                            {   
                                f.delete();
                            }
                        }
                    }
                    // 음악 폴더를 삭제한다.
                    fDir.delete();
                }
            }
        }
    }
    
    /**
     * Sums the byte lengths of the direct children of each song's directory on the chosen store,
     * plus a flat 500000 bytes per song. eMT_SD_MEMORY measures the card, and any other value
     * measures private storage. For example, three songs holding 2,000,000 bytes each on the card
     * give 6,000,000 + 3 × 500,000 = 7,500,000. With no rows it returns 0.
     */
    long getTotalAudioFileSize(eMEMORY_TYPE eType)
    {
        long lTotal = 0;
        
        DataManager dm = new DataManager(ActivityOption.this);
        AudioInfo[] ai = dm.selectAudioData(0);
        
        DataSaveFile.getInstance().getOptionData();        
        
        if (eMEMORY_TYPE.eMT_SD_MEMORY == eType)
        {
            File sdcard = Environment.getExternalStorageDirectory();            
            String strSDRoot = sdcard.getAbsolutePath() + "/" + ActivityMain.PATH_SD_MEMORY_ROOT;     
          
            if (ai != null)
            {
                // The 500000 allowance is added for every row, even when that song's folder is
                // missing from the card and list returns null.
                for (int i = 0; i < ai.length; i++)
                {
                    String strSDFileDir = strSDRoot + "/" + ai[i].m_strFileName;
                    
                    File fDir = new File(strSDFileDir);
                    
                    String[] children = fDir.list();
                    
                    if (children != null)
                    {
                        for (int k = 0; k < children.length; k++) 
                        {
                            String filename = children[k];
                                                        
                            File f = new File(fDir.getAbsolutePath(), filename);    
                                                
                            if (f.exists())
                            {   
                                lTotal += f.length();
                            }
                        }
                    }
                    
                    // ROOT DIR LENGTH
                    lTotal += 500000;
                }
            }
        }
        else
        {            
            if (ai != null)
            {
                for (int i = 0; i < ai.length; i++)
                {                 
                    // getDir creates a missing directory, which then counts as empty plus the
                    // 500000 allowance.
                    File fDir = getDir(ai[i].m_strFileName, Context.MODE_PRIVATE);
                    
                    String[] children = fDir.list();
                    if (children != null)
                    {
                        for (int k = 0; k < children.length; k++) 
                        {
                            String filename = children[k];
                            
                            File f = new File(fDir.getAbsolutePath(), filename);    
                                                
                            if (f.exists())
                            {   
                                lTotal += f.length();
                            }
                        }
                    }
                    
                    // ROOT DIR LENGTH
                    lTotal += 500000;
                }
            }
        }
        
        return lTotal;
    }
    
    /**
     * The Vibrator is fetched once and kept so onDestroy can cancel it. nMilliSecond is the
     * duration in milliseconds.
     */
    void Vibrate(int nMilliSecond)
    {
        // 진동 객체 생성
        if (m_Vibrator == null)
        {
            // The service is cached after the first lookup. vibrate returns immediately while the
            // motor runs for the given time, so onDestroy can still cut a long sample short.
            m_Vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        }
        
        // 진동   
        m_Vibrator.vibrate(nMilliSecond);        
    }
}

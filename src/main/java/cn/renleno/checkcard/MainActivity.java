/*
 * Provides the screen that starts and stops card reading in a bound card service and shows what it
 * reports. onCreate restores the offset, length and number type from the "varset" preferences and
 * binds through AidlServiceKit. Start registers iCheckCardCallback before asking the service to
 * begin. The service then pushes reader states back through response(), which updates the status
 * text and raises a toast only when the card number changes. Save writes the settings to the same
 * preferences the service reads at creation, then sends them to the running service.
 */
package cn.renleno.checkcard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.renleno.common.ipc.AidlServiceKit;
import cn.renleno.common.ipc.BundleKit;
import cn.renleno.common.ipc.IAidlCallback;
import cn.renleno.common.ipc.contants.Action;

public class MainActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Binding to the service is requested once in onCreate and released in finish; every request
     * in onClick goes through it.
     */
    private AidlServiceKit mAidlServiceKit;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageView mImgBack;
    private Button mBtnStart;
    private Button mBtnStop;
    private TextView mTvCardInfo;
    private EditText mEditOffset;
    private EditText mEditLength;
    private RadioGroup mRadioGroup;
    private Button mBtnSaveCardSet;

    /**
     * Last number toasted for each card kind; cleared on stop and on a no-card report so the same
     * card raises a toast again after it is re-inserted.
     */
    private String mLastSSCardNo;
    private String mLast4442CardNo;

    /**
     * Views are looked up and wired before settings are restored, because restoring checks a radio
     * button and that fires the already attached change listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 返回
        mImgBack = findViewById(R.id.mImgBack);
        // 启动
        mBtnStart = findViewById(R.id.btnStart);
        // 停止
        mBtnStop = findViewById(R.id.btnStop);
        // 卡信息
        mTvCardInfo = findViewById(R.id.mTvCardInfo);
        // 起始位置
        mEditOffset = findViewById(R.id.mEditOffset);
        // 长度
        mEditLength = findViewById(R.id.mEditLength);
        // 保存按钮设置
        mBtnSaveCardSet = findViewById(R.id.mBtnSaveCardSet);
        // 社保卡和卡号单选按钮组
        mRadioGroup = findViewById(R.id.mRgNum);
        
        mImgBack.setOnClickListener(this);
        mBtnStart.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
        mBtnSaveCardSet.setOnClickListener(this);
        mRadioGroup.setOnCheckedChangeListener(this);

        // Only Start is usable until a read task has been requested.
        setEnable(mBtnStop, false);

        SharedPreferences varSet = getSharedPreferences("varset", MODE_PRIVATE);
        mEditOffset.setText(String.valueOf(varSet.getInt("card_offset", Constants.DEFAULT_NUM_OFFSET)));
        mEditLength.setText(String.valueOf(varSet.getInt("card_length", Constants.DEFAULT_NUM_LENGTH)));
        // Any stored type other than 1 selects the card-number button, so an unknown value
        // displays as card number.
        int numType = varSet.getInt("card_type", Constants.DEFAULT_NUM_TYPE);
        mRadioGroup.check(numType == 1 ? R.id.mRbSSNum : R.id.mRbCardNo);

        mAidlServiceKit = new AidlServiceKit();
        // The service name and package are passed to AidlServiceKit; the init listener below does
        // nothing, so no step waits for binding to finish.
        mAidlServiceKit.init(this, "cn.renleno.checkcard", "cn.renleno.checkcard.checkcardservice", onInitStateListener);
    }

    /**
     * Unbinding runs after super.finish(); an exception from unbinding is only printed, so leaving
     * the screen always proceeds.
     */
    @Override
    public void finish() {
        super.finish();

        try {
            mAidlServiceKit.unBindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and Stop swap which button is enabled, Save validates and persists the settings, and
     * the back image closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                Log.e(TAG, "startTask");
                try {
                    // The listener is added before the start request so the service's first
                    // "device opening" report already reaches this screen.
                    mAidlServiceKit.addListener(iCheckCardCallback);
                    mAidlServiceKit.request(Action.CARD_CHECK_TASK_START.toString());
                } catch (RemoteException e) {
                    Log.e(TAG, "startTask RemoteException " + e);
                    // The service never got the request, so the screen stays as it was.
                    break;
                }

                // Reached only when both calls returned without RemoteException.
                setEnable(mBtnStart, false);
                setEnable(mBtnStop, true);
                mTvCardInfo.setText("已开始读卡，可连续读卡");
                break;
            case R.id.btnStop:
                Log.e(TAG, "stopTask");
                try {
                    mAidlServiceKit.request(Action.CARD_CHECK_TASK_STOP.toString());
                    // Unlike Start, a RemoteException here does not stop the buttons and text from
                    // resetting, so the screen always returns to its idle state.
                    mAidlServiceKit.removeListener(iCheckCardCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, "stopTask RemoteException " + e);
                }

                setEnable(mBtnStop, false);
                setEnable(mBtnStart, true);
                mTvCardInfo.setText("已停止读卡");
                mLast4442CardNo = "";
                mLastSSCardNo = "";
                break;
            case R.id.mBtnSaveCardSet:
                // Example: offset field "  40 " trims to 40, an empty length field becomes 8, and
                // "4a" shows the integer toast and stores nothing.
                int offset, length, numType;

                String sOffset = mEditOffset.getText().toString();
                String sLength = mEditLength.getText().toString();

                // An empty field falls back to the default, so saving blank fields restores 40 and
                // 8. A field that is not a whole number saves nothing.
                try {
                    if (TextUtils.isEmpty(sOffset)) {
                        offset = Constants.DEFAULT_NUM_OFFSET;
                    } else {
                        offset = Integer.parseInt(sOffset.trim());
                    }

                    if (TextUtils.isEmpty(sLength)) {
                        length = Constants.DEFAULT_NUM_LENGTH;
                    } else {
                        length = Integer.parseInt(sLength.trim());
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "起始位置和长度须为整数！", Toast.LENGTH_LONG).show();
                    break;
                }

                // 社保号 1 | 卡号 2
                int checkedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
                // An unchecked group returns -1 and so also saves type 2.
                if (checkedRadioButtonId == R.id.mRbSSNum) {
                    numType = 1;
                } else {
                    numType = 2;
                }

                // Preferences are written first so a later service start reads the same values in
                // its onCreate.
                SharedPreferences varSet = getSharedPreferences("varset", MODE_PRIVATE);
                SharedPreferences.Editor editor = varSet.edit();
                editor.putInt("card_offset", offset);
                editor.putInt("card_length", length);
                editor.putInt("card_type", numType);
                editor.apply();

                try {
                    // The running service applies these on its next read pass, since its reader
                    // fetches offset, length and type on each card read; a RemoteException here is
                    // only printed.
                    mAidlServiceKit.request(Action.CARD_SET_4442_OFFSET.toString(), BundleKit.setValue(offset));
                    mAidlServiceKit.request(Action.CARD_SET_4442_LENGTH.toString(), BundleKit.setValue(length));
                    mAidlServiceKit.request(Action.CARD_CONFIRM_NUM_TYPE.toString(), BundleKit.setValue(numType));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The success toast shows even if sending to the service failed, because the
                // values were already saved.
                Toast.makeText(getApplicationContext(), "保存成功！", Toast.LENGTH_LONG).show();
                break;
            case R.id.mImgBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The selection only takes effect when Save is pressed; every branch here is empty.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mRbSSNum:
                break;
            case R.id.mRbCardNo:
                break;
            default:
                break;
        }
    }

    /**
     * Receives the service's reader states as action names; repeated success reports for the same
     * card only refresh the status text.
     */
    private IAidlCallback iCheckCardCallback = new IAidlCallback.Stub() {
        @Override
        public void response(String action, Bundle data) throws RemoteException {
            if (Action.CARD_READ_4442_SUCCESS.toString().equals(action)) {
                // The service packs the 4442 number with BundleKit.setValue, so it is read back
                // through BundleKit instead of by a named key.
                String cardNo = BundleKit.getValue(data, "");
                Log.e(TAG, "4442卡读取成功 ，卡号为  " + cardNo);
                mTvCardInfo.setText("已读到4442卡，卡号为：  " + cardNo);

                // TextUtils.equals treats two nulls as equal, so the first read after start (field
                // still null) always toasts.
                if (!TextUtils.equals(mLast4442CardNo, cardNo)) {
                    Toast.makeText(getApplicationContext(), "4442卡读取成功，卡号为  " + cardNo, Toast.LENGTH_LONG).show();
                    mLast4442CardNo = cardNo;
                }

            } else if (Action.CARD_READ_SS_SUCCESS.toString().equals(action)) {
                // The social-security report uses the "cardNum" key of the bundle the service
                // builds; it holds the number chosen by the saved type.
                String cardNo = BundleKit.getValue("cardNum", "", data);
                Log.e(TAG, "社保卡读取成功 ，卡号为  " + cardNo);
                mTvCardInfo.setText("已读到社保卡，卡号为：  " + cardNo);

                if (!TextUtils.equals(mLastSSCardNo, cardNo)) {
                    Toast.makeText(getApplicationContext(), "社保卡读取成功，卡号为  " + cardNo, Toast.LENGTH_LONG).show();
                    mLastSSCardNo = cardNo;
                }

            } else if (Action.CARD_READ_CARD_NONE.toString().equals(action)) {
                // Clearing both values lets the next insertion of the same card toast again.
                mLast4442CardNo = "";
                mLastSSCardNo = "";
                mTvCardInfo.setText("正在读卡...请插卡");

            } else if (Action.CARD_DEVICE_OPENING.toString().equals(action)) {
                mTvCardInfo.setText("设备打开中... 如长时间未打开成功，请检查USB线是否接触不良");
            }
        }
    };

    private AidlServiceKit.OnInitStateListener onInitStateListener = new AidlServiceKit.OnInitStateListener() {
        @Override
        public void initComplete() {

        }
    };

    /**
     * Disabled views are also dimmed to half opacity so their state is visible.
     */
    public void setEnable(View view, boolean isEnable) {
        if (isEnable) {
            view.setEnabled(true);
            view.setAlpha(1.0f);
        } else {
            view.setEnabled(false);
            view.setAlpha(0.5f);
        }
    }
}

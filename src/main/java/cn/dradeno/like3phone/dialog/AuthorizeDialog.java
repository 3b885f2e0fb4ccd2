/*
 * Shows a staff login panel with an account number field and a password field, both fed by an
 * on-screen MyKeyboard rather than the system keyboard, and hands a successful authorization to a
 * listener. Tapping a field or its row moves both the edit highlight and the keyboard's target
 * together. The confirm icon and keyboard state 2 both call login(). It reads both fields on a
 * pooled thread, queries the staff record with an MD5 of the password, and posts one of four codes
 * to the handler, which shows a toast or dismisses and notifies the listener.
 */
package cn.dradeno.like3phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.DeviceInfo;
import cn.dradeno.like3phone.database.PosDataQuery;
import cn.dradeno.like3phone.helper.ConfigLookup;
import cn.dradeno.like3phone.helper.PackageUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.widget.DebouncedClickListener;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.editable.EditTextClickListener;
import cn.dradeno.like3phone.widget.keyboard.EditKeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyHandler;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthorizeDialog extends Dialog implements EditTextClickListener, KeyHandler.CodeListener {

    private CommonEditText numInput;
    private CommonEditText pwdInput;

    private MyKeyboard keyboard;
    private EditKeyHandler keyboardBinder;

    /**
     * A cached pool, so each login() call gets a thread and repeated confirms can run lookups side
     * by side.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private OnAuthorizedListener listener;
    private Context context;
    /**
     * Matched against the returned hostname through ConfigLookup whenever the staff record's model
     * is not "0".
     */
    private String account;
    public AuthorizeDialog(Context context, String account){
        super(context, R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.authorize_activity, null);

        // Keeps the system soft keyboard hidden so that only MyKeyboard types into the two fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.context = context;
        this.account = account;

        numInput = ((CommonEditText) view.findViewById(R.id.input_num));
        // The number field starts active, which matches the keyboard target set below; the two
        // must stay in step.
        numInput.setEditMode(true);
        numInput.setTextSize(20.0F);
        numInput.setHintText(context.getResources().getString(R.string.num_title_hint));
        numInput.setInputType(0);
        numInput.setOnItemTouchListener(this);
        numInput.setTextColor(context.getResources().getColor(R.color.gray_64));

        view.findViewById(R.id.linear_num).setOnClickListener(clickListener);
        view.findViewById(R.id.linear_pwd).setOnClickListener(clickListener);
        view.findViewById(R.id.iv_back).setOnClickListener(clickListener);
        view.findViewById(R.id.iv_confirm).setOnClickListener(clickListener);

        pwdInput = ((CommonEditText) view.findViewById(R.id.input_pwd));
        pwdInput.setEditMode(false);
        pwdInput.setTextSize(20.0F);
        pwdInput.setHintText(context.getResources().getString(R.string.pwd_title_hint));
        pwdInput.setInputType(1);
        pwdInput.setOnItemTouchListener(this);
        pwdInput.setTextColor(context.getResources().getColor(R.color.gray_64));

        keyboard = (MyKeyboard) view.findViewById(R.id.key_board);
        keyboardBinder = new EditKeyHandler(keyboard);
        // The keyboard first types into the number field; onTextClick and the row clicks retarget
        // it later.
        keyboardBinder.setTarget(numInput);
        keyboardBinder.setCodeListener(this);

        List<Key> children = new ArrayList<>();
        children.add(KeyDefinitions.BACKSPACE_KEY);
        children.add(KeyDefinitions.CLEAR_KEY);
        children.add(KeyDefinitions.CONFIRM_KEY);
        KeyboardLayouts.showNumpadAndQwerty(keyboard, children, 150001);

        setContentView(view);

        PackageUtil.runInBackground(executor, "LikePhone.AuthorizeDialog.ActionListener - show");
    }

    /**
     * 文本输入框的事件处理
     */
    @Override
    public void onTextClick(CommonEditText editText) {
        // Retargets first so the next key press lands in the tapped field; the switch then leaves
        // exactly one of the two fields in edit mode, and any other id leaves both modes as they
        // were.
        keyboardBinder.setTarget(editText);

        switch (editText.getId()) {
            case R.id.input_num:
                numInput.setEditMode(true);
                pwdInput.setEditMode(false);
                break;
            case R.id.input_pwd:
                numInput.setEditMode(false);
                pwdInput.setEditMode(true);
                break;
        }
    }

    /**
     * Needs to be set before a login can reach code 2, because that branch calls the listener
     * directly.
     */
    public void setOnAuthorizedListener(OnAuthorizedListener listener){
        this.listener = listener;
    }

    /**
     * 键盘事件
     */
    @Override
    public void onCode(MyKeyboard keyboard, int state) {
        // Only state 2 does anything here; every other keyboard state is ignored by this dialog.
        switch (state) {
            case 2:
                login();
                break;
        }
    }

    private void login() {
        // The lookup runs on the executor, and its only output is a Message to handler, so toasts,
        // dismiss and the listener call all happen on the handler's thread.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                Message message = handler.obtainMessage();
                String num = numInput.getText().toString();
                String pwd = pwdInput.getText().toString();
                // If either field is empty, no lookup is made and code 0 asks for both values.
                if(!TextUtils.isEmpty(num) && !TextUtils.isEmpty(pwd)){
                    // Only the result of Hashing.md5().hashString over the password's UTF-8 bytes is sent to
                    // loadStaffLogin, never the typed text itself.
                    String hashPwd = Hashing.md5().hashString(pwd, Charset.forName("UTF-8")).toString();
                    DeviceInfo deviceInfo = null;
                    // Any exception from the lookup leaves deviceInfo null, so it is reported the
                    // same way as a missing staff record, as code 1.
                    try {
                        deviceInfo = PosDataQuery.loadStaffLogin(num, hashPwd);
                    }catch (Exception e){}
                    if(deviceInfo == null){
                        message.what = 1;
                        message.sendToTarget();
                    }else{
                        // A model of "0" authorizes at once; any other model authorizes only when
                        // ConfigLookup pairs the hostname with this dialog's account, otherwise
                        // code 3 reports missing permission.
                        if("0".equals(deviceInfo.getModel())){
                            message.what = 2;
                            message.obj = deviceInfo;
                            message.sendToTarget();
                        }else{
                            if(ConfigLookup.containsEntry(deviceInfo.getHostname(), account)){
                                message.what = 2;
                                message.obj = deviceInfo;
                            }else{
                                message.what = 3;
                            }
                            message.sendToTarget();
                        }
                    }
                } else{
                    message.what = 0;
                    message.sendToTarget();
                }
            }
        });
    }

    /**
     * Row taps do what onTextClick does for the matching field, and the confirm icon takes the
     * same login() path as keyboard state 2.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()){
                case R.id.linear_num:
                    numInput.setEditMode(true);
                    pwdInput.setEditMode(false);
                    keyboardBinder.setTarget(numInput);
                    break;
                case R.id.linear_pwd:
                    numInput.setEditMode(false);
                    pwdInput.setEditMode(true);
                    keyboardBinder.setTarget(pwdInput);
                    break;
                case R.id.iv_back :
                    dismiss();
                    break;
                case R.id.iv_confirm:
                    login();
                    break;
            }
        }
    };

    /**
     * Built while the dialog is constructed, so it is tied to the looper of the constructing
     * thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    ToastHelper.showToast("请输入账号或密码！",context, AuthorizeDialog.this.getClass().getCanonicalName());
                    break;
                case 1:
                    ToastHelper.showToast("账号或密码错误或者员工不存在！",context, AuthorizeDialog.this.getClass().getCanonicalName());
                    break;
                // The dialog is dismissed before the listener receives the DeviceInfo carried in
                // msg.obj.
                case 2:
                    DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
                    dismiss();
                    listener.onAuthorized(deviceInfo);
                    break;
                case 3:
                    ToastHelper.showToast("员工无此权限！",context, AuthorizeDialog.this.getClass().getCanonicalName());
                    break;
            }
        }
    };

    public interface OnAuthorizedListener{
        void onAuthorized(DeviceInfo deviceInfo);
    }
}

/*
 * Signs the student in and loads their profile before opening MainActivity. onCreate asks for the
 * phone-state permission and refills the name and password fields from the preference config. A
 * click on the login button posts the credentials with a password grant to the token endpoint,
 * sending the device id in a header. A reply with a blank code stores the account and access token
 * and then calls getUserInfo. getUserInfo saves the profile fields, including the server, socket
 * and web addresses other screens build URLs from, then opens MainActivity and closes this screen.
 */
package com.brabefen.interactiveclassroom_android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.brabefen.baselibrary.base.BaseActivity;
import com.brabefen.baselibrary.config.IConfig;
import com.brabefen.baselibrary.utils.PermissionTool;
import com.brabefen.baselibrary.utils.StringUtils;
import com.brabefen.baselibrary.utils.ToastUtil;
import com.brabefen.interactiveclassroom_android.CustomApplication;
import com.brabefen.interactiveclassroom_android.R;
import com.brabefen.interactiveclassroom_android.Xutils.MyRequestParams;
import com.brabefen.interactiveclassroom_android.config.Constants;
import com.brabefen.interactiveclassroom_android.model.BaseModel;
import com.brabefen.interactiveclassroom_android.model.TokenModel;
import com.brabefen.interactiveclassroom_android.model.UserInfo;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import javax.net.ssl.HttpsURLConnection;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.et_name)
    private EditText et_name;
    @ViewInject(R.id.et_pwd)
    private EditText et_pwd;
    private IConfig config;
    /**
     * Set from the display metrics on every onCreate, so it holds the screen width in pixels as of
     * the last login screen created.
     */
    public static int width;//宽度
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
         width = metric.widthPixels;  // 屏幕宽度（像素）
        // The permission is requested with request code 1 only when it is missing; login checks
        // again before it reads the device id.
        if (!PermissionTool.hasPermission(me, Manifest.permission.READ_PHONE_STATE)){
            PermissionTool.getPermission(me,1,Manifest.permission.READ_PHONE_STATE);
        }
        config =((CustomApplication) getApplication()).getPreferenceConfig();
        // The fields are prefilled from the account and password saved by an earlier successful
        // getUserInfo.
        et_name.setText(config.getString(Constants.USER_ACCOUNT,""));
        et_pwd.setText(config.getString(Constants.USER_PASSWORD,""));
    }
    /**
     * xUtils binds this method to clicks on bt_login; it forwards to the no-argument login.
     */
    @Event(value={R.id.bt_login}, type= View.OnClickListener.class)
    private void login(View view){
        login();

    }

    private ProgressDialog progressDialog;
    public void login(){
        // 下面读取设备号需要电话状态权限：没有时再次申请，等用户再点登录
        if (!PermissionTool.hasPermission(me, Manifest.permission.READ_PHONE_STATE)){
            PermissionTool.getPermission(me,1,Manifest.permission.READ_PHONE_STATE);
            return;
        }
        progressDialog = new ProgressDialog(me);
        progressDialog.setMessage("登录中。。。。");
        progressDialog.show();
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reading the device id needs READ_PHONE_STATE, which the early return above guarantees at
        // this point.
        String IMEI = TelephonyMgr.getDeviceId();
        RequestParams params = new RequestParams("https://cloud.school.example/gateway/auth/oauth/token");
        // 密码只发给证书受系统信任的服务器
        params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        // This fixed client authorization header goes with every token request; the user's own
        // credentials travel in the form body below.
        params.addHeader("Authorization", "Basic YnJvd3Nlcjo=");
        params.addHeader("loginName",et_name.getText().toString());
        params.addHeader("deviceId", IMEI);
        params.addHeader("User-Agent","Android");
        params.addHeader("deviceType","Android");
        params.addHeader("requestType","login");
        // Form fields for the password grant: username, password and grant_type=password.
        params.addBodyParameter("username", et_name.getText().toString());
        params.addBodyParameter("password", et_pwd.getText().toString());
        params.addBodyParameter("grant_type", "password");
        x.http().post(params, new Callback.CommonCallback<TokenModel>() {
            @Override
            public void onSuccess(TokenModel result) {
                // A blank code means success. A non-blank code shows the server message. A null
                // result only dismisses the dialog.
                if (result!=null){
                    if (StringUtils.isBlank(result.getCode())) {
                        config.setString(Constants.USER_ACCOUNT,et_name.getText().toString());
                        // The account and token are saved before the profile request starts.
                        config.setString(Constants.ACCESS_TOKEN,result.getAccess_token());
                        getUserInfo();
                    }
                    else ToastUtil.showShortMessage(me,result.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取权限失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Dismisses the login dialog; getUserInfo's onFinished dismisses the same field
                // again.
                progressDialog.dismiss();
            }
        });
    }

    public  void getUserInfo(){
        MyRequestParams myRequestParams = new MyRequestParams(me);
        RequestParams params = myRequestParams.setHeader();
        // Fetches the signed-in user's profile from a fixed path, with headers from
        // MyRequestParams.
        params.setUri("https://cloud.school.example/gateway/interactive-classroom/mobile/configs/users/2");
        x.http().get(params,new Callback.CommonCallback<BaseModel<UserInfo>>() {
            @Override
            public void onSuccess(BaseModel<UserInfo> result) {
                if (result.code==Constants.CODE_SUCCESS){
                    config.setString(Constants.USER_Id,result.data.getId());
                    config.setString("schoolServerAddress",result.data.getSchoolServerAddress());
                    config.setString("schoolSocketAddress",result.data.getSchoolSocketAddress());
                    // ClassRecordActivity and MessageActivity read schoolWebAddress to build their
                    // page URLs.
                    config.setString("schoolWebAddress",result.data.getSchoolWebAddress());
                    config.setString(Constants.USER_CLASS,result.data.getClassName());
                    config.setString(Constants.USER_SCHOOL,result.data.getSchoolName());
                    config.setString(Constants.USER_PHONE,result.data.getContactNumber());
                    config.setString(Constants.USER_NAME,result.data.getUserName());
                    config.setString(Constants.USER_ACCOUNT,result.data.getLogonName());
                    // The typed password is saved only after the profile loads, so onCreate can
                    // prefill it on the next launch.
                    config.setString(Constants.USER_PASSWORD, et_pwd.getText().toString());
                    String imag = "";
                    // A blank avatar id leaves USER_PHOTO empty; otherwise the id is appended to
                    // the thumbnail path, for example "abc" gives ".../image/thumbnail/abc".
                    if (!StringUtils.isBlank(result.data.getAccountAvatar()))
                          imag = "https://cloud.school.example/gateway/filesystem/api/image/thumbnail/" + result.data.getAccountAvatar();
                    config.setString(Constants.USER_PHOTO,imag);
                    Intent intent = new Intent(me, MainActivity.class);
                    startActivity(intent);
                    // finish removes the login screen, so pressing back in MainActivity does not
                    // return to it.
                    finish();
                }else ToastUtil.showShortMessage(me,result.message);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showShortMessage(me, "获取用户信息失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });

    }
}

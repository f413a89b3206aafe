/*
 * Runs the login screen: it checks the typed phone and password, calls the login API with an MD5
 * hash of the password, and passes the returned token to LoginAuthFragment for a web authorization
 * step. The fragment reports back through webAuthSucceed or webAuthFailed, which feed the emitter
 * stored in authEmitter, so the Rx chain in clickLogin resumes from a plain callback. On success
 * the user info and cookies are saved and the main activity is started with the launch extras. The
 * screen also fills in the last account and the version label, lets the logo switch between
 * Release and Debug builds, and offers an upgrade when opened from SplashActivity.
 */
package com.oblafen.zwsh.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.tencent.smtt.sdk.CookieManager;
import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmCheckboxDialog;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogCheckboxNegativeListener;
import com.oblafen.base.dialog.DialogCheckboxPositiveListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.ApiException;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.http.responsedata.UserLogInResp;
import com.oblafen.base.listener.QuickClickListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.preferences.AccountInfo;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.LoginCookie;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.KeyboardUtils;
import com.oblafen.base.utils.PhoneFormatCheckUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.websocket.uitls.Md5Util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements LoginAuthFragment.Listener so the fragment added during login can report its
 * authorization result back to this activity.
 */
public class LoginActivity extends BaseActivity implements LoginAuthFragment.Listener {

	private final String TAG = LoginActivity.class.getSimpleName();
	private ImageView ivLogo;
	private EditText etAccount;
	private EditText etPassword;
	private ImageButton btnLogin;
	private TextView tvVersionType;
	private LoginAuthFragment loginAuthFragment;
	/**
	 * The two request codes are handled the same way in onActivityResult; each only has to differ
	 * from the other and from codes that super handles.
	 */
	private final int CODE_START_RECALL_PASSWORD = 1001;
	private final int CODE_START_USER_REGISTER = 1002;
	private TextView tvForgetPwd;
	private TextView tvUserRegister;
	/**
	 * Extras of the launching intent, replaced in onNewIntent; they are forwarded to the main
	 * activity after login and read for the "Referer" key in onCreate.
	 */
	private Bundle intentBundle;
	/**
	 * While this is non-null and not disposed, a login is in progress and clickLogin returns
	 * before starting a second one.
	 */
	private Disposable loginDisposable;
	
	/**
	 * Extras are copied only when a bundle is given, so a null bundle leaves intentBundle null in
	 * onCreate.
	 */
	public static void start(Context context, Bundle intentBundle) {
		Intent intent = new Intent(context, LoginActivity.class);
		if (intentBundle != null)
			intent.putExtras(intentBundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the upgrade check below, which depends on the "Referer" value in this
		// bundle.
		intentBundle = obtainIntentBundle(getIntent());
		setContentView(R.layout.activity_login);
		initView();
		initData();
		// finish 其它所有页面
		AppManager.finishOtherActivity(this);

		// 来源页面
		String referer = intentBundle == null ? null : intentBundle.getString("Referer");
		// 从 SplashActivity 跳转来时检查升级信息
		if (TextUtils.equals(SplashActivity.class.getName(), referer))
			checkUpgradeVersion();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the new intent, and the refreshed bundle is what
		// a later successful login forwards; the upgrade check is not repeated here.
		setIntent(intent);
		intentBundle = obtainIntentBundle(intent);
	}
	
	private Bundle obtainIntentBundle(Intent intent) {
		return intent == null ? null : intent.getExtras();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		ivLogo = findViewById(R.id.ivLogo);
		// Repeated taps on the logo open the version switch dialog through QuickClickListener, so
		// the logo acts as a hidden entry point.
		ivLogo.setOnClickListener(new QuickClickListener(15) {
			@Override
			public void onQuickClick(View v) {
				showConfirmSwitchVersionDialog();
			}
		});
		etAccount = findViewById(R.id.etAccount);
		etPassword = findViewById(R.id.etPassword);
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action on the password field submits the form; returning
				// false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					clickLogin();
				return false;
			}
		});
		tvVersionType = findViewById(R.id.tvVersionType);
		tvForgetPwd = findViewById(R.id.tvRecallPassword);
		tvForgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickForgetPassword(v);
			}
		});
		tvUserRegister = findViewById(R.id.tvRegister);
		tvUserRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickRegister(v);
			}
		});
		btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLogin();
			}
		});
	}

	/**
	 * 切换版本提示对话框
	 */
	private void showConfirmSwitchVersionDialog() {
		// The target is the opposite of the current type: Release goes to Debug, and anything
		// else, including null, goes to Release.
		final VersionType targetVersionType;
		if (AppManager.getVersionType() == VersionType.Release)
			targetVersionType = VersionType.Debug;
		else
			targetVersionType = VersionType.Release;
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this)
				.setMessage("确定切换到" + VersionType.toVersionName(targetVersionType) + "？")
				.setMessageTextColor(Utils.getColor(R.color.holo_red_light))
				.setCanceledOnTouchOutside(false)
				.setDialogPositiveListener(new DialogPositiveListener() {
					@Override
					public boolean onPositive() {
						switchVersion(targetVersionType);
						return false;
					}
				});
		builder.create().show();
	}

	/**
	 * 切换版本
	 */
	private void switchVersion(final VersionType versionType) {
		// The work runs on a new thread behind a progress dialog: clear version data, wait 2 s,
		// store the new type, wait 5 s, then restart the app in the completion action; an
		// exception skips the restart because the error consumer is empty.
		Observable
				.just(versionType)
				.compose(bindProgressDialog("正在切换…", false))
				.subscribeOn(Schedulers.newThread())
				.doOnNext(new Consumer<VersionType>() {
					@Override
					public void accept(VersionType versionType) throws Exception {
						// 清除版本切换相关数据
						AppManager.switchVersionClearData(LoginActivity.this);
						// 休眠 2000 毫秒
						try {
							// An interrupt during this first sleep is only printed, but one during
							// the 5 s sleep below ends the stream as an error, so no restart
							// happens.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 切换版本
						AppPreferencesHelper.setVersionType(versionType);
						// 休眠 5000 毫秒
						Thread.sleep(5000);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<VersionType>() {
					@Override
					public void accept(VersionType versionType) throws Exception {
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
					}
				}, new Action() {
					@Override
					public void run() throws Exception {
						// 完成后重启 APP
						AppManager.restart();
					}
				});
	}

	/**
	 * 初始化页面数据
	 */
	private void initData() {
		// Emits the saved user info and the version type, each only when non-null, off the main
		// thread; the main-thread consumer tells them apart with instanceof, and any error is
		// ignored.
		Observable
				.create(new ObservableOnSubscribe<Object>() {
					@Override
					public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
						UserInfo userInfo = AppManager.getUserInfo();
						if (userInfo != null)
							emitter.onNext(userInfo);
						VersionType versionType = AppManager.getVersionType();
						if (versionType != null)
							emitter.onNext(versionType);
						emitter.onComplete();
					}
				})
				.compose(bindToDestroy())
				.compose(SchedulersProvider.threadPoolToMain())
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object object) throws Exception {
						if (object instanceof UserInfo) {
							UserInfo userInfo = (UserInfo) object;
							etAccount.setText(userInfo.getAccount());
						} else if (object instanceof VersionType) {
							VersionType versionType = (VersionType) object;
							// The version label is shown only for non-Release builds, so testers
							// can see which environment is active.
							tvVersionType.setVisibility(versionType == VersionType.Release ? View.GONE : View.VISIBLE);
							tvVersionType.setText(VersionType.toVersionName(versionType));
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
					}
				});
	}

	/**
	 * 提交登录
	 */
	public void clickLogin() {
		// Checks run in order: empty phone, phone format, empty password; the first failure shows
		// a toast and returns before any request is made.
		KeyboardUtils.hideKeyboard(this, etPassword);
		final String inputPhone = etAccount.getText().toString().trim();
		if (TextUtils.isEmpty(inputPhone)) {
			ToastUtils.show("请输入手机号");
			return;
		}
		if (!PhoneFormatCheckUtils.isPhoneLegal(inputPhone)) {
			ToastUtils.show("请输入正确的手机号");
			return;
		}
		final String inputPassword = etPassword.getText().toString().trim();
		if (TextUtils.isEmpty(inputPassword)) {
			ToastUtils.show("请输入密码");
			return;
		}

		// This check comes after validation, so bad input still gets its toast while a login is
		// already running.
		if (loginDisposable != null && !loginDisposable.isDisposed())
			return;

		// A back press on the dialog disposes the login chain, and doOnDispose below then closes
		// the dialog.
		final ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在登录中…", new DialogBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				if (loginDisposable != null && !loginDisposable.isDisposed())
					loginDisposable.dispose();
				return false;
			}
		});
		// The password is sent as the Md5Util.encrypt hash of the trimmed input, lowercased; the
		// phone number is used as the account.
		loginDisposable = HttpManager.userLogin(inputPhone, Md5Util.encrypt(inputPassword).toLowerCase())
				.map(new Function<HttpResponse<UserLogInResp>, AccountInfo>() {
					@Override
					public AccountInfo apply(HttpResponse<UserLogInResp> httpResponse) throws Exception {
						// A failed response, missing data or an empty token each becomes an
						// ApiException, so only a usable token reaches the authorization stage;
						// AccountInfo keeps the trimmed input password as well as the token.
						if (!httpResponse.isSucceed())
							throw new ApiException(10005, httpResponse.getMessage());
						UserLogInResp userLogInResp = httpResponse.getData();
						if (userLogInResp == null)
							throw new ApiException(10004, ApiException.getMessageByCode(10004));
						String token = userLogInResp.getToken();
						if (TextUtils.isEmpty(token))
							throw new ApiException(10005, "服务器返回TOKEN为空");
						AccountInfo accountInfo = new AccountInfo();
						accountInfo.setAccount(inputPhone);
						accountInfo.setPassword(inputPassword);
						accountInfo.setPhone(inputPhone);
						accountInfo.setToken(token);
						return accountInfo;
					}
				})
				.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
					@Override
					public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
						return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
							@Override
							public ObservableSource<?> apply(Throwable throwable) throws Exception {
								HttpError err = HttpError.handlException(throwable);
								return Observable.error(new Throwable(err.getErrorMessage()));
							}
						});
					}
				})
				.subscribeOn(subscribeOnHttp())
				.flatMap(new Function<AccountInfo, Observable<UserInfo>>() {
					@Override
					public Observable<UserInfo> apply(final AccountInfo accountInfo) throws Exception {
						return Observable.create(new ObservableOnSubscribe<UserInfo>() {
									@Override
									public void subscribe(ObservableEmitter<UserInfo> emitter) throws Exception {
										LoginActivity.this.authEmitter = emitter;
										progressTipDialog.updateMessage("正在授权…");
										addLoginAuthFragment(accountInfo);
									}
								})
								.subscribeOn(AndroidSchedulers.mainThread())
								.observeOn(Schedulers.newThread())
								.doOnNext(new Consumer<UserInfo>() {
									@Override
									public void accept(UserInfo userInfo) throws Exception {
										// A failure to save the user info fails the login with a
										// readable message, while a failure to save the cookie is
										// only printed and the login still succeeds.
										try {
											AppManager.resetUserInfoByLogin(userInfo);
										} catch (Exception e) {
											LogHelper.e(LogType.Login, TAG, "保存userInfo失败：" + e.getMessage());
											throw new Exception("授权信息保存失败");
										}
										try {
											CookieManager cookieManager = CookieManager.getInstance();
											LoginCookie loginCookie = new LoginCookie(cookieManager);
											AppPreferencesHelper.setLoginCookie(loginCookie);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								})
								.timeout(30, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
								.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
									@Override
									public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
										return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
											@Override
											public ObservableSource<?> apply(Throwable throwable) throws Exception {
												if (throwable instanceof TimeoutException)
													return Observable.error(new Throwable("授权超时"));
												return Observable.error(new Throwable(throwable.getMessage()));
											}
										});
									}
								})
								.doFinally(new Action() {
									@Override
									public void run() throws Exception {
										removeLoginAuthFragment();
									}
								});
					}
				})
				.compose(bindToDestroy())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnDispose(new Action() {
					@Override
					public void run() throws Exception {
						progressTipDialog.dismiss();
					}
				})
				.subscribe(new Consumer<UserInfo>() {
					@Override
					public void accept(UserInfo userInfo) throws Exception {
						// On success the launch extras go on to the main activity and this screen
						// finishes.
						progressTipDialog.dismiss();

						AppManager.startMainActivity(LoginActivity.this, intentBundle);
						finish();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// Every failure path ends here with a message, including the renamed HTTP
						// and timeout errors.
						progressTipDialog.error(throwable.getMessage());
					}
				});
	}

	/**
	 * Set once per login attempt; the callbacks ignore it when it is null or already disposed, for
	 * example after a timeout or a cancel.
	 */
	private ObservableEmitter<UserInfo> authEmitter;

	@Override
	public void webAuthSucceed(UserInfo userInfo) {
		// Emitting one user and then completing lets the flatMap finish and the subscriber receive
		// exactly one UserInfo.
		if (authEmitter != null && !authEmitter.isDisposed()) {
			authEmitter.onNext(userInfo);
			authEmitter.onComplete();
		}
	}

	@Override
	public void webAuthFailed(String message) {
		if (authEmitter != null && !authEmitter.isDisposed()) {
			// An empty message from the fragment is replaced with a default so the dialog never
			// shows blank text.
			if (!TextUtils.isEmpty(message))
				authEmitter.onError(new Throwable(message));
			else
				authEmitter.onError(new Throwable("授权失败"));
		}
	}

	private void addLoginAuthFragment(AccountInfo accountInfo) {
		// replace puts a fresh fragment into fragment_container on each attempt;
		// commitAllowingStateLoss permits the commit even after the activity state has been saved.
		loginAuthFragment = LoginAuthFragment.newInstance(accountInfo);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, loginAuthFragment);
		ft.commitAllowingStateLoss();
	}

	private void removeLoginAuthFragment() {
		// The checks skip removal when the fragment was never added or the activity is destroyed;
		// runOnUiThread is used because doFinally can run on the timeout's main thread or the
		// handling thread.
		if (loginAuthFragment != null && loginAuthFragment.isAdded() && !isDestroyed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(loginAuthFragment);
					ft.commitAllowingStateLoss();
				}
			});
		}
	}

	/**
	 * 忘记密码按钮事件处理
	 */
	public void clickForgetPassword(final View v) {
		// The current phone text is passed along so the recall screen can start with it.
		String oldPhone = etAccount.getText().toString().trim();
		RecallPasswordActivity.startActivityForResult(this, oldPhone, CODE_START_RECALL_PASSWORD);
	}

	/**
	 * 注册按钮事件处理
	 */
	public void clickRegister(final View v) {
		UserRegisterActivity.startActivityForResult(this, CODE_START_USER_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For both request codes a RESULT_OK with extras puts the returned "phone" into the
		// account field and clears the password; other codes go to super.
		switch (requestCode) {
			case CODE_START_RECALL_PASSWORD:
			case CODE_START_USER_REGISTER:
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						Bundle extras = intent.getExtras();
						if (extras != null) {
							String successPhone = extras.getString("phone");
							etAccount.setText(successPhone);
							etPassword.setText("");
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the user cannot go
		// back past the login screen.
		moveTaskToBack(true);
	}

	/**
	 * Asks the server for the latest version; a prompt appears only when the server's versionCode
	 * is higher than the installed one (installed 5 and server 5 returns, server 6 continues) and
	 * its apkUrl is not the one the user chose to skip.
	 */
	private void checkUpgradeVersion() {
		HttpManager
				.getVersion()
				.compose(bindToDestroy())
				.compose(SchedulersProvider.httpToMain())
				.subscribe(new Consumer<HttpResponse<GetVersionResp>>() {
					@Override
					public void accept(HttpResponse<GetVersionResp> response) throws Exception {
						if (!response.isSucceed())
							LogHelper.d(LogType.Other, TAG, "登录页面时获取升级版本信息失败：" + response.getDetailMessage());
						else {
							GetVersionResp getVersionResp = response.getData();
							if (getVersionResp == null) {
								LogHelper.d(LogType.Other, TAG, "登录页面时获取升级版本信息时data内容为空");
							} else {
								LogHelper.d(LogType.Other, TAG, "登录页面时获取升级版本信息:" + getVersionResp.toString());
								int curVersionCode = VersionUtil.getAppVersionCode();
								if (curVersionCode >= getVersionResp.getVersionCode())
									return;
								final String apkUrl = getVersionResp.getApkUrl();
								String disableTipUpgradeApkUrl = AppPreferencesHelper.getDisablePopupUpgradeApkUrl();
								if (TextUtils.equals(apkUrl, disableTipUpgradeApkUrl))
									return;
								StringBuilder sb = new StringBuilder();
								String versionDescribe = getVersionResp.getVersionDescribe();
								// Without release notes the message only asks to confirm the
								// upgrade; with them it lists the notes after the version name.
								if (TextUtils.isEmpty(versionDescribe)) {
									sb.append("发现新版本" + getVersionResp.getVersionName() + "，确认升级新版本？");
								} else {
									sb.append("发现新版本" + getVersionResp.getVersionName() + "，更新内容：");
									sb.append(versionDescribe);
								}

								ConfirmCheckboxDialog.Builder builder = new ConfirmCheckboxDialog.Builder(LoginActivity.this)
										.setTitle("版本更新")
										.setMessage(sb.toString())
										.setCheckboxText("不再提示升级当前版本")
										.setCheckboxChecked(false)
										.setDialogCheckboxPositiveListener(new DialogCheckboxPositiveListener() {
											@Override
											public boolean onPositive(boolean checked) {
												// Confirming starts the upgrade for this apkUrl
												// whatever the checkbox state.
												showUpgradeDialog(apkUrl);
												return false;
											}
										})
										.setDialogCheckboxNegativeListener(new DialogCheckboxNegativeListener() {
											@Override
											public boolean onNegative(boolean checked) {
												// Declining with the box checked stores this apkUrl,
												// so the same build is not offered again, while a
												// build with a different URL is.
												if (checked)
													AppPreferencesHelper.saveDisablePopupUpgradeApkUrl(apkUrl);
												return false;
											}
										});
								builder.create().show();
							}
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// A failed version check is only logged, and the login screen carries on
						// as usual.
						HttpError err = HttpError.handlException(throwable);
						LogHelper.d(LogType.Other, TAG, "登录页面时获取升级版本信息失败：" + err.getErrorDetailMessage());
					}
				});
	}

}

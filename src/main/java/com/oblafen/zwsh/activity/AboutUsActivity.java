/*
 * Shows the installed version and, when a newer build is known, a QR code for its download
 * address. Version info comes from the Intent extra written by startAboutUs, or from
 * HttpManager.getVersion() when that extra is null. Both paths end in updateNewVersionQrcode,
 * which builds the QR bitmap off the main thread. That method reveals the new-version layout only
 * after the image is set. The agreement and privacy rows open titled pages in WebViewActivity.
 */
package com.oblafen.zwsh.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.activity.WebViewActivity;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.QRCodeUtil;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class AboutUsActivity extends BaseActivity {
	
	private static final String TAG = AboutUsActivity.class.getSimpleName();
	
	private ViewGroup layoutNewVersion;
	private AppCompatImageView ivNewVersionQrcode;
	private TextView tvCurrentVersion;
	private TextView tvNewVersion;
	private TableRow rowWelcome, rowFunction, rowAgreement, rowPrivacyPolicy;
	
	
	/**
	 * Stores the response as a Serializable under "versionInfo", the same key initData reads. This
	 * lets the screen skip its own version request.
	 */
	public static void startAboutUs(Context context, GetVersionResp response){
		Intent intent = new Intent(context, AboutUsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("versionInfo", response);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		initView();
		initData();
	}
	
	private void initView() {
		setToolbarView(findViewById(R.id.toolbarView));
		tvCurrentVersion = findViewById(R.id.tvCurrentVersion);
		rowWelcome = findViewById(R.id.rowWelcome);
		rowWelcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//暂无
			}
		});
		rowFunction = findViewById(R.id.rowFunction);
		rowFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//暂无功能介绍
			}
		});
		rowAgreement = findViewById(R.id.rowAgreement);
		rowAgreement.setOnClickListener(new ThrottleFirstClickListener() {
			@Override
			public void onThrottleFirstClick(View view) {
				WebViewActivity.startWithUrl(AboutUsActivity.this, "用户服务协议", false,
                        "http://agreement.example/agr/zw_user_proto.html?v2.1");
			}
		});
		rowPrivacyPolicy = findViewById(R.id.rowPrivacyPolicy);
		rowPrivacyPolicy.setOnClickListener(new ThrottleFirstClickListener() {
			@Override
			public void onThrottleFirstClick(View view) {
				WebViewActivity.startWithUrl(AboutUsActivity.this,"隐私政策", false,
						"http://agreement.example/agr/zw_privacy.html?v2.1");
			}
		});
		layoutNewVersion = findViewById(R.id.layoutNewVersion);
		ivNewVersionQrcode = findViewById(R.id.ivNewVersionQrcode);
		tvNewVersion = findViewById(R.id.tvNewVersion);
	}
	
	private void initData() {
		tvCurrentVersion.setText(VersionUtil.getAppVersionName());
		Intent intent = getIntent();
		GetVersionResp resp = (GetVersionResp) (intent == null ? null : intent.getExtras())
				.getSerializable("versionInfo");
		// A passed-in response is used as is. Only a null one makes the screen ask the server.
		if (resp != null) {
			updateNewVersionQrcode(resp);
		} else {
			// The request is bound to the activity's destruction and delivered on the main thread.
			// A failed response, an empty data field or a thrown error is only logged, and the
			// new-version section is left untouched.
			HttpManager.getVersion()
					.compose(bindToDestroy())
					.compose(SchedulersProvider.httpToMain())
					.subscribe(new Consumer<HttpResponse<GetVersionResp>>() {
								   @Override
								   public void accept(HttpResponse<GetVersionResp> response) throws Exception {
									   if (!response.isSucceed()) {
										   LogHelper.d(LogType.Other, TAG, "获取服务器版本信息失败：" + response.getDetailMessage());
										   return;
									   }
									   if (response.getData() == null) {
										   LogHelper.d(LogType.Other, TAG, "获取服务器版本信息时data内容为空");
										   return;
									   }
									   GetVersionResp resp = response.getData();
									   LogHelper.d(LogType.Other, TAG, "获取服务器版本信息:" + resp.toString());
									   updateNewVersionQrcode(resp);
								   }
							   }, new Consumer<Throwable>() {
								   @Override
								   public void accept(Throwable throwable) throws Exception {
									   HttpError error = HttpError.handlException(throwable);
									   LogHelper.d(LogType.Other, TAG, "获取服务器版本信息失败：" + error.getErrorDetailMessage());
								   }
							   }
					);
		}
	}
	
	private void updateNewVersionQrcode(final GetVersionResp response) {
		tvNewVersion.setText(response.getVersionName());
		// An empty download URL is replaced by fixed placeholder text. The code is still drawn,
		// but it encodes that text instead of a link.
		final String url = TextUtils.isEmpty(response.getApkUrl()) ? "无效下载地址" : response.getApkUrl();
		Observable.just(url)
				.subscribeOn(Schedulers.newThread())
				.compose(bindToDestroy())
				.map(new Function<String, Bitmap>() {
					@Override
					public Bitmap apply(String url) throws Exception {
						// The code is square: dp_240 converted to pixels serves as both width and
						// height.
						int qrcodeSize = Utils.getDimensionPixelSize(R.dimen.dp_240);
						Bitmap qrCodeBitmap = QRCodeUtil.generateBitmap(url,
								qrcodeSize, qrcodeSize);
						Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
								R.mipmap.ic_launcher);
						// The launcher icon is overlaid on the code. Both source bitmaps are
						// recycled once addLogo returns, so only its result reaches the view.
						Bitmap bitmap = QRCodeUtil.addLogo(qrCodeBitmap, logoBitmap);
						qrCodeBitmap.recycle();
						logoBitmap.recycle();
						return bitmap;
					}
				}).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Bitmap>() {
					@Override
					public void accept(Bitmap bitmap) throws Exception {
						ivNewVersionQrcode.setImageBitmap(bitmap);
						// The section becomes visible only after the image is set. When generation
						// fails, the error is only logged and the section keeps the visibility
						// given by the layout.
						layoutNewVersion.setVisibility(View.VISIBLE);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						LogHelper.i(LogType.Other, TAG, "创建新版本信息二维码失败："+throwable.getMessage());
					}
				});
	}
	
}

/*
 * Builds the phone-number login dialog: the user enters or confirms a mobile number and area code
 * and moves on to code verification, or picks another login method from a row of options. A
 * newInstance factory packs the display flags into the arguments; onCreateView reads them back
 * into fields and then calls initView, which relies on those fields being set first. The prefilled
 * number, area code, logo and list of login methods come from static state in UserInfo and
 * LoginInfo. Clicks on the fixed controls go through onNoDoubleClick, while each generated
 * login-method entry has its own debounced listener.
 */
package com.netease.npsdk.sh.login;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.adapter.AreaCodeAdapter;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.sh.login.bean.LoginType;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.thirdlogin.WeiXinLogin;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NeLoginFragment extends BaseFragment {
	private ImageView imClose, imClean, imLogo;
	private Button btnNext;
	private LinearLayout llPhoneNumber, llLoginTypes, llPhoneNumberInput;
	private EditText edMobileNumber;
	private RelativeLayout llShowAreaCode, llAreaCode;
	private ListView mListView;
	private TextView tvAreaCode;
	private View view;
	/**
	 * Holds the local part of the number while prefilling, and after a Next click on a non-86 area
	 * code it holds the combined "code-number" form.
	 */
	private String mMoblieNumber;
	/**
	 * Area code split from the stored account during prefill, or "86" when the account has no
	 * dash.
	 */
	private String mCode;
	/**
	 * Minimum gap in milliseconds between two accepted taps on a login-method entry.
	 */
	private final int MIN_CLICK_DELAY_TIME = 500;
	/**
	 * Time of the most recent tap on any login-method entry, accepted or not, shared by every
	 * generated entry listener.
	 */
	private long lastClickTime = 0;
	private boolean isLogined = false;
	private boolean isShowBack = false;
	private boolean isSecond = false;
	private boolean subLoginHide = false;
	/**
	 * Entries actually rendered in the login-method row, which may be a trimmed copy of
	 * LoginInfo.mListLoginTypes or that same list object.
	 */
	private List<LoginType> mList = new ArrayList<>();
	private String mLastPhoneNum;
	/**
	 * When true, the last phone or one-key account is not prefilled into the input.
	 */
	private boolean noShowNumber = false;

	/**
	 * Leaves out "subLoginHide" and "phoneNum", so onCreateView reads false for the first and null
	 * for the second.
	 */
	public static NeLoginFragment newInstance(boolean islogin, boolean isshow, boolean issecond, boolean noShowNumber) {
		NeLoginFragment mNeLoginFragment = new NeLoginFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("islogin", islogin);
		bundle.putBoolean("isshow", isshow);
		bundle.putBoolean("issecond", issecond);
		bundle.putBoolean("noShowNumber", noShowNumber);
		mNeLoginFragment.setArguments(bundle);
		return mNeLoginFragment;
	}

	/**
	 * Same flags as the first factory plus subLoginHide, which reduces the login-method row to a
	 * single "other methods" entry.
	 */
	public static NeLoginFragment newInstance(boolean islogin, boolean isshow, boolean issecond, boolean noShowNumber,
			boolean subLoginHide) {
		NeLoginFragment mNeLoginFragment = new NeLoginFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("islogin", islogin);
		bundle.putBoolean("isshow", isshow);
		bundle.putBoolean("issecond", issecond);
		bundle.putBoolean("noShowNumber", noShowNumber);
		bundle.putBoolean("subLoginHide", subLoginHide);
		mNeLoginFragment.setArguments(bundle);
		return mNeLoginFragment;
	}

	/**
	 * Same flags as the first factory plus a phone number stored under "phoneNum", which
	 * onCreateView copies into mLastPhoneNum.
	 */
	public static NeLoginFragment newInstance(boolean islogin, boolean isshow, boolean issecond, boolean noShowNumber,
			String phoneNum) {
		NeLoginFragment mNeLoginFragment = new NeLoginFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("islogin", islogin);
		bundle.putBoolean("isshow", isshow);
		bundle.putBoolean("issecond", issecond);
		bundle.putBoolean("noShowNumber", noShowNumber);
		bundle.putString("phoneNum", phoneNum);
		mNeLoginFragment.setArguments(bundle);
		return mNeLoginFragment;
	}

	/**
	 * Returns the inflated view after wiring it up. The back button, Next button
	 * and login type row are all configured from the arguments read here.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflates with the container as parent, so the returned view is what the dialog shows.
		view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_login_fragment"), container);
		getDialog().setCanceledOnTouchOutside(false);
		// Any touch on the dialog window's decor view hides the area-code list, and returning true
		// consumes that touch.
		getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				llShowAreaCode.setVisibility(View.GONE);
				return true;
			}
		});
		// These reads must come before initView, because initView branches on every one of these
		// fields.
		isLogined = getArguments().getBoolean("islogin");
		isShowBack = getArguments().getBoolean("isshow");
		isSecond = getArguments().getBoolean("issecond");
		noShowNumber = getArguments().getBoolean("noShowNumber");
		mLastPhoneNum = getArguments().getString("phoneNum");
		// Defaults to false because two of the three factories never store this key.
		subLoginHide = getArguments().getBoolean("subLoginHide", false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		imClean = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "clean"));
		imClean.setOnClickListener(this);
		llPhoneNumberInput = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "phone_number"));
		llAreaCode = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "area_code_layout"));
		llAreaCode.setOnClickListener(this);
		llShowAreaCode = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "show_area_code"));
		ImageView imBack = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "im_back"));
		imLogo = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "im_logo"));
		tvAreaCode = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "area_code"));
		LogHelper.log("code++++" + LoginInfo.mLogoType);
		// Logo types 1 to 6 each select a different drawable, 7 hides the logo but keeps its
		// space, and any other value leaves the layout's default.
		switch ((int) LoginInfo.mLogoType) {
			case 1:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_logo_l"));
				break;
			case 2:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_logo"));
				break;
			case 3:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_logo_sdk_boltrend_game_l"));
				break;
			case 4:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_logo_sdk_boltrend_game_r"));
				break;
			case 5:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_bc_logo_1"));
				break;
			case 6:
				imLogo.setVisibility(View.VISIBLE);
				imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_bc_logo"));
				break;
			case 7:
				imLogo.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
		// INVISIBLE rather than GONE keeps the header layout the same whether or not back is
		// offered.
		if (isShowBack) {
			imBack.setVisibility(View.VISIBLE);
		} else {
			imBack.setVisibility(View.INVISIBLE);
		}
		imBack.setOnClickListener(this);
		btnNext = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "next"));
		btnNext.setOnClickListener(this);
		edMobileNumber = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "moble_number"));
		// Focus switches the input frame between its highlighted and normal backgrounds; the bold
		// text and clear icon only appear when focus arrives with text already present.
		edMobileNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View view, boolean b) {
				if (b) {
					llPhoneNumberInput
							.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input_pre"));
					if (!TextUtils.isEmpty(edMobileNumber.getText())) {
						edMobileNumber.getPaint().setFakeBoldText(true);
						imClean.setVisibility(View.VISIBLE);
					} else {
						edMobileNumber.getPaint().setFakeBoldText(false);
						imClean.setVisibility(View.INVISIBLE);
					}
				} else {
					llPhoneNumberInput.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
				}
			}
		});
		//去掉输入中的空格
		edMobileNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Calling setText from inside onTextChanged fires this watcher again, but the new
				// text has no spaces, so the nested call skips this block and the recursion stops
				// after one level. The caret is moved to the end because setText resets it.
				if (s.toString().contains(" ")) {
					String result = s.toString().replace(" ", "");
					edMobileNumber.setText(result);
					edMobileNumber.setSelection(result.length());
				}
				// Non-empty input gets dark bold text, the active Next background and the clear
				// icon; empty input gets grey regular text and the default background.
				if (!ToolUtils.isEmtpty(s.toString())) {
					edMobileNumber.setTextColor(Color.parseColor("#333333"));
					edMobileNumber.getPaint().setFakeBoldText(true);
					btnNext.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step"));
					imClean.setVisibility(View.VISIBLE);
				} else {
					edMobileNumber.setTextColor(Color.parseColor("#CCCCCC"));
					edMobileNumber.getPaint().setFakeBoldText(false);
					btnNext.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step_default"));
					imClean.setVisibility(View.INVISIBLE);
				}
				// Next stays disabled while the field is empty, so onNoDoubleClick only sees a
				// Next click with some text.
				if (TextUtils.isEmpty(edMobileNumber.getText())) {
					btnNext.setEnabled(false);
				} else {
					btnNext.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		LogHelper.log("UserInfo.getLoginType()++++++++" + UserInfo.getLoginType());
		LogHelper.log("UserInfo.getAccount()++++++++" + UserInfo.getAccount());
		//默认显示上次登录信息
		if (!noShowNumber &&//不显示上次登入的手机号
				(UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_PHONE_SMS || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_ONEKEY) && !TextUtils.isEmpty(UserInfo.getAccount())) {
			// Stored accounts use "code-number" for non-86 numbers, e.g. "852-91234567" gives
			// mCode "852" and number "91234567". Only the first two pieces are used, so any later
			// dashes are dropped.
			String account = UserInfo.getAccount();
			if (account.contains("-")) {
				mCode = account.split("-")[0];
				mMoblieNumber = account.split("-")[1];
			} else {
				mCode = "86";
				mMoblieNumber = account;
			}
			edMobileNumber.setText(mMoblieNumber);
			tvAreaCode.setText(mCode);
			// Focusing the field and moving the caret to the end lets the user edit the prefilled
			// number straight away.
			edMobileNumber.requestFocus();
			edMobileNumber.setSelection(mMoblieNumber.length());
		} else if (!TextUtils.isEmpty(LoginInfo.mAreaCode)) {
			tvAreaCode.setText(LoginInfo.mAreaCode);
		} else {
			tvAreaCode.setText("86");
		}
		// When already logged in, Next is hidden but keeps its space.
		if (isLogined) {
			btnNext.setVisibility(View.INVISIBLE);
		}
		imClose = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "close"));
		imClose.setOnClickListener(this);
		llPhoneNumber = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "phone_number_lay"));
		llLoginTypes = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "login_types"));
		// In the second-screen case the login-method row is hidden but still takes up space.
		if (!isSecond) {
			llLoginTypes.setVisibility(View.VISIBLE);
		} else {
			llLoginTypes.setVisibility(View.INVISIBLE);
		}

		List<LoginType> list = LoginInfo.mListLoginTypes;
		// With no trimming below, mList is the same object as LoginInfo.mListLoginTypes, not a
		// copy.
		mList = list;

		//subLoginHide时只显示其他登录方式；登录方式多于3个时只显示前两个加更多登录方式
		if (subLoginHide) {
			mList = new ArrayList<>();
			LoginType loginType = new LoginType();
			loginType.setName(ResourceUtils.getString(getActivity(), "more_login_type"));
			loginType.setType(-2);
			mList.add(loginType);
		} else if (list != null && list.size() > 3) {
			mList = new ArrayList<>(list.subList(0, 2));
			LoginType loginType = new LoginType();
			loginType.setName(ResourceUtils.getString(getActivity(), "more_login_type"));
			loginType.setType(0);
			mList.add(loginType);
		}
		// Captured once so the click listeners below can show fragments on the activity's manager.
		final FragmentManager fm = getActivity().getFragmentManager();
		for (int i = 0; i < mList.size(); i++) {
			final LoginType type = mList.get(i);
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					long currentTime = System.currentTimeMillis();
					// lastClickTime is updated even when a tap is rejected, so a burst of taps
					// keeps being ignored until there is a pause. Example: taps at t, t+300 and
					// t+900 ms accept the first, reject the second, and accept the third because
					// 600 ms passed since the rejected one.
					if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
						switch (type.getType()) {
							// Type 0 opens MoreLoginFragment in phone mode, while type -2 opens it
							// with LoginInfo.mType and a true flag.
							case 0://更多登录方式
								final MoreLoginFragment moreLoginFragment = MoreLoginFragment.newInstance(LoginUIiType.LOGIN_TYPE_PHONE);
								moreLoginFragment.showAllowingStateLoss(fm, "MoreLoginFragment");
								break;
							case -1://游客登录
								// Visitor entries set a global NPConst flag before starting the
								// same quick-login path used by type 5.
								NPConst.IS_CCF_VISITOR = true;
								onQuickLogin();
								break;
							case 5://快速登录
								onQuickLogin();
								break;
							case -2://其他登录方式
								MoreLoginFragment moreLoginFragment1 =
										MoreLoginFragment.newInstance(LoginInfo.mType, true);
								moreLoginFragment1.showAllowingStateLoss(fm, "MoreLoginFragment");
								break;
							case 7:
								new WeiXinLogin().onLogin(getActivity());
								break;
							case 3:
								// Type 3 opens the email login screen with "noShowNumber" set.
								// This differs from the email button in onNoDoubleClick, which
								// passes only "oType".
								NeEmailLoginFragment emailLoginFragment = new NeEmailLoginFragment();
								Bundle bundle = new Bundle();
								bundle.putInt("oType", 1);
								bundle.putBoolean("noShowNumber", true);
								emailLoginFragment.setArguments(bundle);
								FragmentTransaction transaction_email = getActivity().getFragmentManager().beginTransaction();
								transaction_email.add(emailLoginFragment, "NeEmailLoginFragment");
								transaction_email.commitAllowingStateLoss();
								break;
							default:
								break;
						}
					}
					lastClickTime = currentTime;
				}
			});
			LinearLayout.LayoutParams lpLayout =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lpLayout.gravity = Gravity.CENTER_VERTICAL;
			// From the second entry on, a 1x10 dip divider with a 9 dip left margin is inserted
			// before the entry, and the entry gets the same margin.
			if (i > 0) {
				lpLayout.setMargins(dip2pixel(9), 0, 0, 0);
				TextView tvLine = new TextView(getActivity());
				LinearLayout.LayoutParams llpLine = new LinearLayout.LayoutParams(dip2pixel(1), dip2pixel(10));
				llpLine.setMargins(dip2pixel(9), 0, 0, 0);
				tvLine.setBackgroundColor(Color.parseColor("#ECECEC"));
				llpLine.gravity = Gravity.CENTER_VERTICAL;
				llLoginTypes.addView(tvLine, llpLine);
			}
			llLoginTypes.addView(layout, lpLayout);
			ImageView imIcon = new ImageView(getActivity());
			LinearLayout.LayoutParams lpicon = new LinearLayout.LayoutParams(dip2pixel(21), dip2pixel(21));
			TextView tv = new TextView(getActivity());
			LinearLayout.LayoutParams lptv =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lptv.setMargins(dip2pixel(4), 0, 0, 0);
			tv.setPadding(0, 0, 0, 0);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// The type -2 entry shows only red 12sp text, with no icon added. Every other entry
			// gets a 21 dip icon followed by grey 10sp text.
			if (type.getType() == -2) {
				tv.setTextColor(Color.parseColor("#E60012"));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pixel(12));
			} else {
				tv.setTextColor(Color.parseColor("#505050"));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pixel(10));
				layout.addView(imIcon, lpicon);
			}
			layout.addView(tv, lptv);
			// Picks icon and label by type code. For type -2 the icon gets a background even
			// though it was never added to the layout, and unknown codes leave both the icon and
			// the label empty.
			switch (type.getType()) {
				case 5://快速登录
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_quick"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_quick"));
					break;
				case 1:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_password"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_phone"));
					break;
				case 2:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_password"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_phone_pass"));
					break;
				case -1: //游客登录
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_quick"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_quick"));
					break;
				case 7:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_wechat"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_wx"));
					break;
				case 4:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_ne_email"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_email"));
					break;
				case 3:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_email"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_email"));
					break;
				case 8:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_facebook"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_facebook"));
					break;
				case 9:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_google"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_google"));
					break;
				case 6:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_logon_vainglory"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_login_type_vg"));
					break;
				case 0:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_more"));
					tv.setText(ResourceUtils.getString(getActivity(), "more_login_type"));
					break;
				case -2:
					imIcon.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_more"));
					tv.setText(ResourceUtils.getString(getActivity(), "ne_sh_other_login_method"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles taps on the fixed controls by comparing the view id with ids looked up by resource
	 * name at click time.
	 */
	@Override public void onNoDoubleClick(View view) {
		int i = view.getId();
		if (i == ResourceUtils.getResourceId(getActivity(), "netease_email_login")) {
			NeEmailLoginFragment emailLoginFragment = new NeEmailLoginFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("oType", 1);
			emailLoginFragment.setArguments(bundle);
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.add(emailLoginFragment, "NeEmailLoginFragment");
			transaction.commitAllowingStateLoss();
		} else if (ResourceUtils.getResourceId(getActivity(), "close") == i) {//关闭
			// The login listener is told the UI closed only when IUtils reports no completed
			// login, and close() runs in both cases.
			if (!IUtils.getLoginFlag()) {
				NPLoginListener npLoginListener = NPUserCenter.instance().getLoginListener();
				npLoginListener.loginUiClose();
			}
			close();
		} else if (ResourceUtils.getResourceId(getActivity(), "quick_login") == i) {//快速登录
			onQuickLogin();
		} else if (ResourceUtils.getResourceId(getActivity(), "next") == i) {//下一步
			// The watcher has already stripped spaces, so trim only removes other edge whitespace.
			// An empty result does nothing.
			mMoblieNumber = edMobileNumber.getText().toString().trim();
			if (mMoblieNumber != null && !mMoblieNumber.equals("")) {
				String areaCode = tvAreaCode.getText().toString();
				// For "86", the number must be exactly 11 characters or a toast is shown. Other
				// area codes skip any length check.
				if (areaCode.equals("86")) {//如果是大陆手机号
					if (mMoblieNumber.length() == 11) {//验证手机号是否合法
						VerifyCodeFragment verifyCodeFragment = VerifyCodeFragment.newInstance(1, areaCode, mMoblieNumber);
						verifyCodeFragment.showAllowingStateLoss(getFragmentManager(), "VerifyCodeFragment");
					} else {
						Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_phoneno_wrong"), Toast.LENGTH_SHORT).show();
					}
				} else {
					// For other area codes the verification screen gets the combined form, e.g.
					// "852" and "91234567" become "852-91234567", the same form the prefill code
					// splits apart.
					mMoblieNumber = areaCode + "-" + mMoblieNumber;
					VerifyCodeFragment verifyCodeFragment = VerifyCodeFragment.newInstance(1, areaCode, mMoblieNumber);
					verifyCodeFragment.showAllowingStateLoss(getFragmentManager(), "VerifyCodeFragment");
				}
			}
		} else if (ResourceUtils.getResourceId(getActivity(), "im_back") == i) {//返回
			dismissAllowingStateLoss();
		} else if (ResourceUtils.getResourceId(getActivity(), "area_code_layout") == i) {
			showAreaCodeDialog();
		} else if (ResourceUtils.getResourceId(getActivity(), "clean") == i) {//清空用户输入
			// Clearing the text triggers the watcher, which also disables Next and restores the
			// default styling.
			edMobileNumber.setText("");
			imClean.setVisibility(View.INVISIBLE);
		}
	}

	@Override public void onDetach() {
		super.onDetach();
		try {
			// Uses reflection to set the framework's private mChildFragmentManager field on
			// android.app.Fragment to null after detaching. If the field is missing or cannot be
			// accessed, the checked exception is rethrown as a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shows the in-dialog area-code list and builds a new adapter each time it opens. It reads
	 * arrAreas[0], so it expects ToolUtils.getAreaCodes to return at least one entry.
	 */
	@SuppressLint("InflateParams") private void showAreaCodeDialog() {
		llShowAreaCode.setVisibility(View.VISIBLE);
		mListView = (ListView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "area_code_list"));
		final String[] arrAreas = ToolUtils.getAreaCodes(getActivity());
		LogHelper.log("NeLoginFragment arrArea[0] = " + arrAreas[0]);
		AreaCodeAdapter adapter = new AreaCodeAdapter(getActivity(), arrAreas);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				llShowAreaCode.setVisibility(View.GONE);
				String result = arrAreas[position];
				if (!ToolUtils.isEmtpty(result)) {
					// Takes the text after the first "+" as the area code, e.g. an entry "Name+44"
					// sets "44". Entries without a "+" close the list but leave the current code
					// unchanged.
					String[] area = result.split("\\+");
					if (area != null && area.length >= 2) {
						tvAreaCode.setText(area[1]);
					}
				}
			}
		});
	}

	/**
	 * Only logs the change, so the views built in initView are kept as they are.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogHelper.log("onConfigurationChanged++++++++++++++++++");
	}
}

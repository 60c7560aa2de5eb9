package com.netease.npsdk.sh.login;

/**
 * First login screen of UI types 1 (third-party only) and 2 (phone and third-party): every login
 * type of the login config as a choice (arguments isshow: back button; issecond: unused). Which
 * choices a UI type offers is the login config's list.
 */
public class NeThridLoginFragment extends MoreLoginFragment {
}

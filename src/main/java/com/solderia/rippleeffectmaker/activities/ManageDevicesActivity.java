/*
 * Puts a ManageDevicesFragment into content_frame when created, without adding a back stack entry,
 * so Back is handled entirely by the superclass.
 */
package com.solderia.rippleeffectmaker.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.login.passwordreset.ManageDevicesFragment;

public class ManageDevicesActivity extends BaseActivity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_lightx_fragment);
    attachFragment(new ManageDevicesFragment());
  }

  @Override
  public void attachFragment(BaseFragment fragment) {
    String tag = "";
    if (TextUtils.isEmpty(tag)) {
      tag = fragment.getClass().getName();
    }
    try {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.content_frame, fragment, tag);
      // Unlike the other activities here, no addToBackStack is made. The tag always ends up as the
      // fragment's class name, and an IllegalStateException from the commit is caught and ignored.
      transaction.commitAllowingStateLoss();
    } catch (IllegalStateException e) {

    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}

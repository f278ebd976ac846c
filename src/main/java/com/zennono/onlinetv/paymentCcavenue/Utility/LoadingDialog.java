/*
 * Shows and hides one app-wide blocking progress dialog held in a static field; callers pair
 * showLoadingDialog with a later cancelLoading.
 */
package com.zennono.onlinetv.paymentCcavenue.Utility;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog
{

    private static ProgressDialog progressDialog;


    public static void showLoadingDialog(Context ctx, String message)
    {
        // A dialog already on screen is kept, so a second call shows nothing new and its message
        // is ignored.
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    public static void cancelLoading()
    {
        if(progressDialog!=null && progressDialog.isShowing())
        progressDialog.cancel();
    }
}

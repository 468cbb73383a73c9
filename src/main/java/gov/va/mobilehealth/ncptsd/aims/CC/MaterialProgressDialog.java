/*
 * Modal progress dialog whose transparent, untitled window shows only its layout: a circular
 * progress wheel and a message text view. All setup happens in the constructor.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Progress dialog that uses a circular progress bar.
 */

public class MaterialProgressDialog extends Dialog {

    private TextView messageView;
    private ProgressWheel progressWheel;

    public MaterialProgressDialog(Context context) {
        super(context);
        initView();
    }

    public void initView(){
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.p_dialog_material);
        // Back presses and outside taps cannot close it, so the caller must dismiss it.
        setCancelable(false);
        messageView = (TextView) findViewById(R.id.material_pdialog_txt);
        progressWheel = (ProgressWheel) findViewById(R.id.material_pdialog_pbar);
        // Transparent so that only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The cast requires the wheel's parent to be a LinearLayout. The params are edited in
        // place before the first layout, so the size applies when the dialog is shown. Width and
        // height are both twice padding_mmlarge, for example 24 px becomes a 48 px square.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressWheel
                .getLayoutParams();
        layoutParams.width = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_mmlarge)*2;
        layoutParams.height = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_mmlarge)*2;
    }

}

package com.Lenovo.bluetoothforpc.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.R;

/**
 * Inflates view_title into itself. Both the button and the text start out hidden; the text shows
 * once a title is set, the button once a click listener is set.
 */
public class TitleView extends FrameLayout {
    
    private Context mContext;

    private View mView;

    private Button mButton;

    private TextView mText;


    public TitleView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_title, this);
        mButton = (Button) mView.findViewById(R.id.button_title);
        mText = (TextView) mView.findViewById(R.id.text_title);

        mButton.setVisibility(View.GONE);
        mText.setVisibility(View.GONE);

        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive before a listener is set are dropped.
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnClick();
                }
            }
        });

    }

    public void setTitleText(String text) {
        if (null == mText) {
            return;
        }

        // Null or empty text is ignored, so the previous title stays.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        mText.setText(text);
        mText.setVisibility(View.VISIBLE);
    }

    private OnButtonClickListener onButtonClickListener;

    /**
     * <p>ボタン押下リスナー</p>
     */
    public interface OnButtonClickListener {
        public void OnClick();
    }

    /**
     * <p>ボタン押下リスナーを設定する</p>
     */
    public final void setButtonClicListener(OnButtonClickListener buttonClickListener) {
        // Passing null turns off the button callback and hides the button.
        onButtonClickListener = buttonClickListener;
        mButton.setVisibility(buttonClickListener != null ? View.VISIBLE : View.GONE);
    }
}

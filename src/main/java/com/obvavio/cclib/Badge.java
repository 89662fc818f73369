package com.obvavio.cclib;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Count badge inflated from R.layout.badge. setText and setCount post to the main looper, so any
 * thread may call them.
 */
public class Badge extends RelativeLayout {
    private TextView txtBadge;
    private ImageView imgBadgeBg;
    //Konstruktoren
    public Badge(Context context) {
        super(context);
        init();
    }

    public Badge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads styled attributes. The other two inflate with the layout
        // defaults.
        init(context, attrs);
    }

    public Badge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        try {
            //XML Datei mit Textfeld laden
            inflate(getContext(), R.layout.badge, this);
            txtBadge = (TextView) findViewById(R.id.txtBadge);
        }catch (Exception e){e.printStackTrace();}
    }

    //Im Konstruktor: die Attribute aus der custom XML Datei auslesen
    private void init(Context context, AttributeSet attrs) {
        try {
            //XML Datei mit Textfeld laden
            inflate(getContext(), R.layout.badge, this);
            txtBadge = (TextView) findViewById(R.id.txtBadge);
            int defColor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(R.color.white, null) : context.getResources().getColor(R.color.white));
            // Fallback when the attribute is absent. The size is applied in pixels, so 12sp is converted first.
            float defTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
            final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Badge, 0, 0);

            //Textfarbe lesen und übernehmen
            int farbeTxt = ta.getColor(8, defColor);
            txtBadge.setTextColor(farbeTxt);
            //Textgrösse lesen und übernehmen
            float txtSize = ta.getDimension(9, defTextSize);
            txtBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            txtBadge.setText("");
            // The TypedArray must be recycled once its values are read.
            ta.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Setzt einen Text mit dem übergebenen String
    public void setText(String txt) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null text is ignored and the current text stays.
                    if(txtBadge !=null && txt != null) txtBadge.setText(txt);
                }catch (Exception e){/*Just to be safe*/}
            }
        });
    }

    //Setzt eine Zahl, bei 0 oder weniger wird das Badge ausgeblendet
    public void setCount(final int nr) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(txtBadge !=null)
                        if(nr > 0) {
                            txtBadge.setText(String.valueOf(nr));
                            setVisibility(View.VISIBLE);
                        }
                        else {txtBadge.setText("");setVisibility(View.GONE);}
                }catch (Exception e){/*Just to be safe*/}
            }
        });
    }

}

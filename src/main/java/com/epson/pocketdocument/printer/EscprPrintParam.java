/*
 * Holds one set of print settings as plain ints, filled through a fluent Builder and passed
 * between Android components as a Parcelable. A caller chains Builder setters, then build() copies
 * every Builder field into a new EscprPrintParam; nothing is checked or clamped on the way. Only
 * copies is public, so the other fields are read by code in this package. writeToParcel and the
 * Parcel constructor must keep the same field order, since the ints carry no names.
 */
package com.epson.pocketdocument.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class EscprPrintParam implements Parcelable {
    int paperSize;      // the size of the paper.
    int paperType;      // the type of the paper.
    int layout;         // the layout of the paper
    int quality;        // print quality
    int paperSource;    // paper source where the print paper is loaded
    int color;          // color type for printing.
    int colorPlane;
    /**
     * Public unlike the other fields, so it can be read or changed after build().
     */
    public int copies;  // number of copies to be printed
    int duplex;         // whether duplex printing is performed or not.
    int feed_direction; // direction of feeding paper
    int brightness;
    int contrast;
    int saturation;
    int cdIn;
    int cdOut;
    int topMargin;
    int leftMargin;
    int bottomMargin;
    int rightMargin;

    /**
     * Copies each Builder value as it stands at this moment; later setter calls on the Builder do
     * not reach this object, so one Builder can produce several independent instances.
     */
    public EscprPrintParam(EscprPrintParam.Builder builder) {
        this.paperSize = builder.paperSize;
        this.paperType = builder.paperType;
        this.layout =  builder.layout;
        this.quality = builder.quality;
        this.paperSource = builder.paperSource;
        this.color = builder.color;
        this.colorPlane = builder.colorPlane;
        this.copies = builder.copies;
        this.brightness = builder.brightness;
        this.contrast = builder.contrast;
        this.saturation = builder.saturation;
        this.duplex = builder.duplex;
        this.feed_direction = builder.feed_direction;
        this.cdIn = builder.cdIn;
        this.cdOut = builder.cdOut;
        this.topMargin = builder.topMargin;
        this.leftMargin = builder.leftMargin;
        this.bottomMargin = builder.bottomMargin;
        this.rightMargin = builder.rightMargin;
    }

    /**
     * Starts from fixed defaults, so a caller sets only the values that differ; every setter
     * returns this for chaining and accepts any int.
     */
    public static class Builder {
        /**
         * Has no initializer, so paperSize is 0 unless setPaperSize is called.
         */
        private int paperSize;
        private int paperType = 0;
        private int layout = 2;
        private int quality = 2;
        private int paperSource = 128;
        private int color = 0;
        private int copies = 1;     // default
        private int duplex = 0;
        private int feed_direction = 0;
        private int brightness = 0;
        private int contrast = 0;
        private int saturation = 0;
        private int cdIn = 0;
        private int cdOut = 0;
        /**
         * The four margins start at -1 rather than 0, and build() passes that value through
         * unchanged when no margin setter is called.
         */
        private int topMargin = -1;
        private int leftMargin = -1;
        private int bottomMargin = -1;
        private int rightMargin = -1;
        private int colorPlane = 0;

        // 以下用紙サイズ設定
        public Builder setPaperSize(int paperSize) {
            this.paperSize = paperSize;
            return this;
        }

        // 以下プリントの用紙種類設定
        public Builder setPaperType(int paperType) {
            this.paperType = paperType;
            return this;
        }

        // レイアウトの設定
         public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        // 以下図画の品質設定
        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        // 以下給紙方法設定
        public Builder setPaperSource(int source) {
            this.paperSource = source;
            return this;
        }

        // 以下プリントのカラー設定
        public Builder setColor(int color){
            this.color = color;
            return this;
        }

        // 以下印刷部数設定
        public Builder setCopies(int copies){
            this.copies = copies;
            return this;
        }

        // 以下明度設定
        public Builder setBrightness(int valueInPercent){
            this.brightness = valueInPercent;
            return this;
        }

        // 以下コントラスト設定
        public Builder setContrast(int valueInPercent){
            this.contrast = valueInPercent;
            return this;
        }

        // 以下彩度設定
        public Builder setSaturation(int valueInPercent){
            this.saturation = valueInPercent;
            return this;
        }

        // 以下両面印刷設定
        public Builder setDuplex(int duplex) {
            this.duplex = duplex;
            return this;
        }

        /**
         * Stores the feed direction without comparing it to any set of allowed values.
         */
        public Builder setFeed_direction(int feed_direction) {
            this.feed_direction = feed_direction;
            return this;
        }

        // CDトレイIN位置
        public Builder setCdIn(int cdIn) {
            this.cdIn = cdIn;
            return this;
        }

        // CDトレイOUT位置
        public Builder setCdOut(int cdOut) {
            this.cdOut = cdOut;
            return this;
        }

        // 印刷マージン
        public Builder setTopMargin(int topMargin) {
            this.topMargin = topMargin;
            return this;
        }

        public Builder setLeftMargin(int leftMargin) {
            this.leftMargin = leftMargin;
            return this;
        }

        public Builder setBottomMargin(int bottomMargin) {
            this.bottomMargin = bottomMargin;
            return this;
        }

        public Builder setRightMargin(int rightMargin) {
            this.rightMargin = rightMargin;
            return this;
        }

        public Builder setColorPlane(int colorPlane) {
            this.colorPlane = colorPlane;
            return this;
        }

        /**
         * May be called more than once; each call returns a new object holding the Builder's
         * current values.
         */
        public EscprPrintParam build(){
            return new EscprPrintParam(this);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(paperSize);
        out.writeInt(paperType);
        out.writeInt(layout);
        out.writeInt(quality);
        out.writeInt(paperSource);
        out.writeInt(color);
        out.writeInt(colorPlane);
        out.writeInt(copies);
        out.writeInt(duplex);
        out.writeInt(feed_direction);
        out.writeInt(brightness);
        out.writeInt(contrast);
        out.writeInt(saturation);
        out.writeInt(cdIn);
        out.writeInt(cdOut);
        out.writeInt(topMargin);
        out.writeInt(leftMargin);
        out.writeInt(bottomMargin);
        out.writeInt(rightMargin);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch would not fail but
     * would silently put values into the wrong fields.
     */
    protected EscprPrintParam(Parcel in) {
        paperSize = in.readInt();
        paperType = in.readInt();
        layout = in.readInt();
        quality = in.readInt();
        paperSource = in.readInt();
        color = in.readInt();
        colorPlane = in.readInt();
        copies = in.readInt();
        duplex = in.readInt();
        feed_direction = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        saturation = in.readInt();
        cdIn = in.readInt();
        cdOut = in.readInt();
        topMargin = in.readInt();
        leftMargin = in.readInt();
        bottomMargin = in.readInt();
        rightMargin = in.readInt();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor; newArray
     * only allocates an empty array of the given size.
     */
    public static final Creator<EscprPrintParam> CREATOR = new Creator<EscprPrintParam>() {
        @Override
        public EscprPrintParam createFromParcel(Parcel in) {
            return new EscprPrintParam(in);
        }

        @Override
        public EscprPrintParam[] newArray(int size) {
            return new EscprPrintParam[size];
        }
    };
}

// Stand-in for the Polypicker library's picker settings (not served by any registry): colour
// resource ids for the picker's bar and button, and how many images may be ticked.
package nl.changer.polypicker;

public class Config {

    private final int tabBackgroundColor;
    private final int tabSelectionIndicatorColor;
    private final int cameraButtonColor;
    private final int selectionLimit;

    private Config(Builder builder) {
        this.tabBackgroundColor = builder.tabBackgroundColor;
        this.tabSelectionIndicatorColor = builder.tabSelectionIndicatorColor;
        this.cameraButtonColor = builder.cameraButtonColor;
        this.selectionLimit = builder.selectionLimit;
    }

    public int getTabBackgroundColor() {
        return tabBackgroundColor;
    }

    public int getTabSelectionIndicatorColor() {
        return tabSelectionIndicatorColor;
    }

    public int getCameraButtonColor() {
        return cameraButtonColor;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }

    public static class Builder {
        private int tabBackgroundColor;
        private int tabSelectionIndicatorColor;
        private int cameraButtonColor;
        private int selectionLimit = Integer.MAX_VALUE;

        public Builder setTabBackgroundColor(int colorRes) {
            this.tabBackgroundColor = colorRes;
            return this;
        }

        public Builder setTabSelectionIndicatorColor(int colorRes) {
            this.tabSelectionIndicatorColor = colorRes;
            return this;
        }

        public Builder setCameraButtonColor(int colorRes) {
            this.cameraButtonColor = colorRes;
            return this;
        }

        public Builder setSelectionLimit(int selectionLimit) {
            this.selectionLimit = selectionLimit > 0 ? selectionLimit : Integer.MAX_VALUE;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}

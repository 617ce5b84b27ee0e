package com.quaderio.kicauan_cucak_ijo;

// SKELETON: to be written (issue 9).
public class Audio618775 extends AndromoActivity {

    String name;
    String artist;
    String album;
    String composer;
    String genre;
    String path;
    boolean infoLoaded;
    volatile String errorMessage;

    static void hideLoading(Audio618775 audio) { }

    static void bindTrackInfo(Audio618775 audio) { }

    static void refreshView(Audio618775 audio) { }

    void applyMetadata(AudioItem item, StreamMetadata metadata) { }

    @Override
    protected void setContentView() { }

    @Override
    protected String getActivityTitleForAnalytics() { return ""; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return new String[0]; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }
}

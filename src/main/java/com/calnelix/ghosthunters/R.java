package com.calnelix.ghosthunters;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f050000;
        public static final int fade_out=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black_30_percentage_transparent=0x7f070000;
        public static final int mode_active=0x7f070001;
        public static final int mode_inactive=0x7f070002;
    }
    public static final class drawable {
        public static final int battery_level_0=0x7f020000;
        public static final int battery_level_1=0x7f020001;
        public static final int battery_level_2=0x7f020002;
        public static final int battery_level_3=0x7f020003;
        public static final int battery_level_4=0x7f020004;
        public static final int battery_level_5=0x7f020005;
        public static final int battery_level_6=0x7f020006;
        public static final int battery_level_7=0x7f020007;
        public static final int battery_level_8=0x7f020008;
        public static final int check_selected=0x7f020009;
        public static final int cross=0x7f02000a;
        public static final int delete_button=0x7f02000b;
        public static final int fisheye_off=0x7f02000c;
        public static final int fisheye_on=0x7f02000d;
        public static final int ghost_hunter_logo=0x7f02000e;
        public static final int ic_photo_white=0x7f02000f;
        public static final int ic_warning_white=0x7f020010;
        public static final int ir_indicator_off=0x7f020011;
        public static final int ir_indicator_on=0x7f020012;
        public static final int mute_icon=0x7f020013;
        public static final int play_button=0x7f020014;
        public static final int record_video_button=0x7f020015;
        public static final int record_video_button_selected=0x7f020016;
        public static final int record_video_button_selector=0x7f020017;
        public static final int recording_indicator=0x7f020018;
        public static final int share_button=0x7f020019;
        public static final int splash_screen_background=0x7f02001a;
        public static final int splash_screen_background_landscape=0x7f02001b;
        public static final int stop_record_video_button=0x7f02001c;
        public static final int stop_record_video_button_selected=0x7f02001d;
        public static final int stop_record_video_button_selector=0x7f02001e;
        public static final int take_photo_button=0x7f02001f;
        public static final int take_photo_button_selected=0x7f020020;
        public static final int take_photo_button_selector=0x7f020021;
        public static final int unmute_icon=0x7f020022;
        public static final int waiting_for_connection=0x7f020023;
    }
    public static final class id {
        public static final int batteryIndicator=0x7f0a000d;
        public static final int cancelButton=0x7f0a0001;
        public static final int cancelButtonContainer=0x7f0a0000;
        public static final int controlPanel=0x7f0a0013;
        public static final int deleteButton=0x7f0a0005;
        public static final int deleteButtonContainer=0x7f0a0004;
        public static final int fisheye=0x7f0a000f;
        public static final int fisheyeContainer=0x7f0a000e;
        public static final int galleryGridView=0x7f0a0008;
        public static final int ghostHunterLogo=0x7f0a0019;
        public static final int irIndicator=0x7f0a000a;
        public static final int latency=0x7f0a001d;
        public static final int libraryTextView=0x7f0a0003;
        public static final int menu_settings=0x7f0a001e;
        public static final int muteMic=0x7f0a000c;
        public static final int muteMicContainer=0x7f0a000b;
        public static final int photoBurstCounter=0x7f0a0011;
        public static final int photoTextView=0x7f0a0015;
        public static final int recordButton=0x7f0a0014;
        public static final int recordTimer=0x7f0a0010;
        public static final int recordingIndicator=0x7f0a0012;
        public static final int selectedTextView=0x7f0a0002;
        public static final int shareButton=0x7f0a0007;
        public static final int shareButtonContainer=0x7f0a0006;
        public static final int splashScreenBackground=0x7f0a0018;
        public static final int sync=0x7f0a001c;
        public static final int thumbnailImage=0x7f0a0017;
        public static final int vPreview=0x7f0a0009;
        public static final int videoTextView=0x7f0a0016;
        public static final int waitingForConnectionBackground=0x7f0a001a;
        public static final int waitingForConnectionTextView=0x7f0a001b;
    }
    public static final class layout {
        public static final int gallery=0x7f040000;
        public static final int main=0x7f040001;
        public static final int splash_screen=0x7f040002;
        public static final int waiting_for_connection=0x7f040003;
    }
    public static final class menu {
        public static final int setting=0x7f090000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int cancel=0x7f080001;
        public static final int delete=0x7f080002;
        public static final int images_will_be_deleted=0x7f080003;
        public static final int latencyField=0x7f080004;
        public static final int latencyValue=0x7f080005;
        public static final int library=0x7f080006;
        public static final int logInfo=0x7f080007;
        public static final int open_via=0x7f080008;
        public static final int select_application=0x7f080009;
        public static final int selected=0x7f08000a;
        public static final int setting_title=0x7f08000b;
        public static final int splash_screen=0x7f08000c;
        public static final int syncField=0x7f08000d;
        public static final int syncValue=0x7f08000e;
        public static final int sync_field=0x7f08000f;
        public static final int waiting_for_connection=0x7f080010;
    }
    public static final class xml {
        public static final int device_filter=0x7f060000;
        public static final int settings=0x7f060001;
    }
}

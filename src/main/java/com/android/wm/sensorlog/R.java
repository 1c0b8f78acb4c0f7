package com.android.wm.sensorlog;

public final class R {
    public static final class array {
        public static final int activities=0x7f040004;
        public static final int activities_keys=0x7f040005;
        public static final int durations=0x7f040002;
        public static final int durations_keys=0x7f040003;
        public static final int sex_array=0x7f040000;
        public static final int sex_array_keys=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int cancel=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_menu_clock=0x7f020002;
        public static final int ic_menu_ekg=0x7f020003;
        public static final int ic_menu_flags=0x7f020004;
        public static final int ic_menu_friendslist=0x7f020005;
        public static final int ic_menu_tractor=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int mainscreen=0x7f020008;
        public static final int newevent=0x7f020009;
        public static final int newlog=0x7f02000a;
        public static final int ok=0x7f02000b;
        public static final int service_running=0x7f02000c;
        public static final int tint_selector=0x7f02000d;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f06000a;
        public static final int LinearLayout02=0x7f06000b;
        public static final int LinearLayout03=0x7f06000f;
        public static final int LinearLayout04=0x7f060007;
        public static final int eventlist_activity=0x7f060005;
        public static final int eventlist_comment=0x7f060006;
        public static final int eventlist_duration=0x7f060004;
        public static final int eventlist_filename=0x7f060002;
        public static final int eventlist_icon=0x7f060001;
        public static final int eventlist_user=0x7f060003;
        public static final int main_help=0x7f060012;
        public static final int main_log_list=0x7f060010;
        public static final int main_new_event=0x7f06000e;
        public static final int main_new_log=0x7f06000c;
        public static final int main_new_user=0x7f060009;
        public static final int main_spinner_user=0x7f060008;
        public static final int main_toggle_daemon=0x7f06000d;
        public static final int main_upload_logs=0x7f060011;
        public static final int newevent_comment=0x7f060015;
        public static final int newevent_save=0x7f060016;
        public static final int newevent_spinner_activity=0x7f060014;
        public static final int newevent_spinner_duration=0x7f060013;
        public static final int newlog_blurb=0x7f06001b;
        public static final int newlog_header=0x7f060019;
        public static final int newlog_spinner_duration=0x7f060017;
        public static final int newlog_start=0x7f060018;
        public static final int newlog_timer=0x7f06001a;
        public static final int register_edit_age=0x7f06001e;
        public static final int register_edit_email=0x7f06001f;
        public static final int register_edit_nick=0x7f06001c;
        public static final int register_spinner_sex=0x7f06001d;
        public static final int register_submit=0x7f060020;
        public static final int selection=0x7f060000;
    }
    public static final class layout {
        public static final int eventlist=0x7f030000;
        public static final int eventlist_entry=0x7f030001;
        public static final int help=0x7f030002;
        public static final int main=0x7f030003;
        public static final int newevent=0x7f030004;
        public static final int newlog=0x7f030005;
        public static final int register=0x7f030006;
    }
    public static final class string {
        public static final int activity_prompt=0x7f050033;
        public static final int app_name=0x7f05000d;
        public static final int duration_prompt=0x7f05001d;
        public static final int error_age_empty=0x7f05002c;
        public static final int error_nick_empty=0x7f05002b;
        public static final int error_nick_exists=0x7f05002a;
        public static final int eventlist_name=0x7f050039;
        public static final int finish=0x7f050002;
        public static final int finish_nouser=0x7f050003;
        public static final int firstrun_message=0x7f050012;
        public static final int firstrun_title=0x7f050011;
        public static final int help_mainscreen_title=0x7f05003c;
        public static final int help_name=0x7f05003b;
        public static final int help_newevent=0x7f050042;
        public static final int help_newevent_title=0x7f050041;
        public static final int help_newlog=0x7f05003e;
        public static final int help_newlog_title=0x7f05003d;
        public static final int help_service=0x7f050040;
        public static final int help_service_title=0x7f05003f;
        public static final int help_thanks=0x7f050045;
        public static final int help_upload=0x7f050044;
        public static final int help_upload_title=0x7f050043;
        public static final int main_help=0x7f05001a;
        public static final int main_log_list=0x7f050017;
        public static final int main_new_event=0x7f050016;
        public static final int main_new_log=0x7f050013;
        public static final int main_toggle_daemon_start=0x7f050014;
        public static final int main_toggle_daemon_stop=0x7f050015;
        public static final int main_upload_logs=0x7f050018;
        public static final int main_upload_logs_running=0x7f050019;
        public static final int menu_delete_done=0x7f05000f;
        public static final int menu_delete_item=0x7f050010;
        public static final int menu_refresh=0x7f05000e;
        public static final int newevent_activity=0x7f050030;
        public static final int newevent_comment=0x7f050031;
        public static final int newevent_duration=0x7f05002f;
        public static final int newevent_error_io=0x7f050038;
        public static final int newevent_error_notfound=0x7f050037;
        public static final int newevent_name=0x7f05002e;
        public static final int newevent_save=0x7f050032;
        public static final int newevent_saved=0x7f050036;
        public static final int newlog_blurb=0x7f050021;
        public static final int newlog_header=0x7f05001f;
        public static final int newlog_initial=0x7f050020;
        public static final int newlog_name=0x7f05001c;
        public static final int newlog_start=0x7f05001e;
        public static final int no_events=0x7f05003a;
        public static final int progress_message=0x7f050034;
        public static final int progress_title=0x7f050035;
        public static final int register=0x7f050027;
        public static final int register_age=0x7f050025;
        public static final int register_email=0x7f050026;
        public static final int register_email_info=0x7f050029;
        public static final int register_name=0x7f050022;
        public static final int register_nick=0x7f050023;
        public static final int register_sex=0x7f050024;
        public static final int register_startup_info=0x7f050028;
        public static final int sensorWriter_stop=0x7f050046;
        public static final int service_label=0x7f050004;
        public static final int service_started=0x7f050005;
        public static final int service_stopped=0x7f050006;
        public static final int sex_prompt=0x7f05002d;
        public static final int start=0x7f050000;
        public static final int stop=0x7f050001;
        public static final int uploadservice_result_part1=0x7f050009;
        public static final int uploadservice_result_part2=0x7f05000a;
        public static final int uploadservice_result_part3=0x7f05000b;
        public static final int uploadservice_result_title=0x7f050008;
        public static final int uploadservice_result_update=0x7f05000c;
        public static final int uploadservice_started=0x7f050007;
        public static final int user_prompt=0x7f05001b;
    }
}

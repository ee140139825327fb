/*
 * Checks the views the app's code looks up against the layouts that hold them, inflating each
 * layout under Robolectric. For each LOOKUPS line, the test inflates the named layout under the
 * app theme. It resolves each listed id to a view by reflection on R.id or android.R.id and checks
 * the view against the class in that entry, which viewClass turns into a Class object. Faults are
 * gathered in a list rather than failing at the first, so a single assertion at the end reports
 * all of them. A layout that fails to inflate adds one fault, and its ids are not checked.
 */
package com.dorsavik.s680;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every layout inflates, and holds each view the code looks up in it (findViewById on the layout's
 * root, its activity, dialog, row or popup) with the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {
    /** layout, then id=class for each view the code looks up in it (from the sources). */
    private static final String[] LOOKUPS = {
            "activity_alarm_log_details back=Button del_bottom_layout=LinearLayout delete=Button no_log=TextView relativeLayout1=RelativeLayout share=Button sum=Button view_pager=object.p2pipcam.customComponent.ExtendedViewPager",
            "activity_app_general_setting back_btn=View listview=ListView tv_camera_setting=TextView",
            "activity_call_notice_layout alarm_image_iv=ImageView call_accept_btn=ImageButton call_reject_btn=ImageButton device_id_tv=TextView device_name_tv=TextView",
            "activity_delete_account back_btn=View pwd_textview=TextView tv_camera_setting=TextView",
            "activity_edumediaplayer back=Button back_in=Button ll_vedioview_progress=LinearLayout ll_vedioview_progress_in=LinearLayout playback_seekbar=SeekBar playback_seekbar_in=SeekBar rl_video_view_layout=RelativeLayout surfaceview=SurfaceView top=RelativeLayout top_in=RelativeLayout tv_tittle=TextView tv_tittle_in=TextView video_full_screen_btn=ImageButton video_record_cur_time=TextView video_record_cur_time_in=TextView video_record_end_time=TextView video_record_end_time_in=TextView video_record_play_btn=ImageButton video_record_play_btn_in=ImageButton",
            "activity_forget bt_forget_back=ImageButton bt_forget_next=Button btn_check_privacy=ImageButton forget_email=EditText forget_send=object.p2pipcam.utils.TimeButton new_pwd_et=EditText tv_privacy=TextView verification_et=EditText",
            "activity_login bt_forget=TextView bt_login=Button bt_register=TextView btn_check_privacy=ImageButton change_tv=TextView country_name_tv=TextView local_login_btn=LinearLayout login_password=EditText login_user=EditText set_country_code_btn=Button set_country_code_lay=View show_pwd_btn=ImageButton tv_privacy=TextView",
            "activity_lu_local_album album_viewpager=com.dorsavik.s680.LocalAlbum.LuViewPager filter_date_layout=View filter_date_tv=TextView filter_devid_layout=View filter_devid_tv=TextView navigation_view=com.dorsavik.s680.LocalAlbum.LuAlbumActionBar toolview=com.dorsavik.s680.LocalAlbum.LuAlbumToolView",
            "activity_main android:tabhost=androidx.fragment.app.FragmentTabHost",
            "activity_modify_login_pwd back_btn=View confirm_button=View confirmpwd_editview=com.dorsavik.s680.LuCustomTextEditView newpwd_editview=com.dorsavik.s680.LuCustomTextEditView oldpwd_editview=com.dorsavik.s680.LuCustomTextEditView tv_camera_setting=TextView",
            "activity_privacy back_btn=View privacy_webview=WebView tv_camera_setting=TextView",
            "activity_register bt_reg_back=ImageButton btn_check_privacy=ImageButton forget_send=object.p2pipcam.utils.TimeButton reg_email=EditText reg_password=EditText register_btn=Button tv_privacy=TextView verification_et=EditText",
            "activity_setting_led back=ImageButton cancel_btn=Button ok_btn=Button setting_led_info_check=CheckBox",
            "add_device_ap_guide back=ImageButton detail_textview=TextView next_btn=Button notice_pic=ImageView qrcode_imageview=ImageView title_textview=TextView",
            "add_device_binding back=View donut_progress=object.p2pipcam.customComponent.LuDonutProgress percent_textview=TextView",
            "add_device_by_config_wifi back=ImageButton connect_progress_bar=ProgressBar connecting_lay=View conneted_time_tv=TextView next_btn=Button please_send_message_again_if_no_notice_tv=TextView progress_tv=TextView qrcode_img=ImageView show_wifi_config_tips_tv=TextView wifi_pwd_et=EditText wifi_pwd_show_chb=CheckBox wifi_ssid_et=EditText",
            "add_device_by_input_search_scan_uuid back=ImageButton next_btn=Button scan_id=ImageButton search_device_in_lan_btn=Button uuid_et=EditText",
            "add_device_by_input_wifi_passwd back=ImageButton next_btn=Button pwd_et=EditText wifi_notice_btn=TextView wifi_pwd_show_chb=CheckBox wifi_ssid_et=EditText",
            "add_device_failed alias_textview=EditText back=ImageButton detail_textview=View next_btn=View notice_pic=ImageView tv_add_camera_other=TextView",
            "add_device_notice_supply_power back=ImageButton help_btn=View next_btn=Button",
            "add_device_notice_turn_audio_vol_to_max back=ImageButton next_btn=Button",
            "add_device_selection add_4g_dev_lay=View add_device_and_config_wifi_by_ap_lay=View add_device_by_scan_lay=View add_device_in_network_lay=View add_voice_qrcode_config_lay=View back=ImageButton dev_listview=ListView",
            "alarm_preset_text_view_item @root=TextView",
            "alarmlog alarm_pic_download_progress_tv=TextView back=Button del_bottom_layout=LinearLayout delete=Button listView1=ListView no_log=TextView selectall=Button selectreverse=Button share=Button",
            "alermsensitivepopwindow @root=LinearLayout sensitive_1=TextView sensitive_10=TextView sensitive_2=TextView sensitive_3=TextView sensitive_4=TextView sensitive_5=TextView sensitive_6=TextView sensitive_7=TextView sensitive_8=TextView sensitive_9=TextView",
            "cloud_storage_layout back=ImageButton piclistview=ListView picture_phone=Button picture_remote=Button",
            "config_and_add_device config_page_title_tv=TextView ll_wifi_ssid=LinearLayout return_back=Button start_config=Button start_config1=Button tv_config_notice=TextView wifi_pwd_et=EditText wifi_pwd_show_chb=CheckBox wifi_ssid_et=EditText",
            "country_list_item tv_lv_item_name=TextView tv_lv_item_tag=TextView",
            "device_attribute back=ImageButton del_dev_btn=Button dev_id_tv=TextView dev_name_tv=TextView name_setting_lay=View optimize=ImageButton settinglist=ListView share_lay=View tv_camera_setting=TextView",
            "dialog_device_sel device_sel_lv=ListView",
            "fragment_lu_album emptyview=com.dorsavik.s680.LocalAlbum.LuEmptyView girdview=com.dorsavik.s680.LocalAlbum.sghGridLib.sghGridView",
            "img_encode_setting_layout back=ImageButton bitrate_control_cb=com.dorsavik.s680.ComboBox cancel_btn=View encode_seekbar=SeekBar encoder_cb=com.dorsavik.s680.ComboBox framerate_seekbar=SeekBar framerate_tv=TextView main_stream_btn=Button pic_quality_tv=TextView resolution_cb=com.dorsavik.s680.ComboBox save_btn=Button sub_stream_btn=Button",
            "large_preview_camera_list_item camera_dev_name=TextView cloud_btn_layout=LinearLayout four_g_btn_layout=LinearLayout img_snapshot=ImageView img_snapshot0=ImageView img_snapshot1=ImageView img_snapshot2=ImageView img_snapshot3=ImageView ll_multi_preview=View message_btn_layout=LinearLayout message_btn_text=TextView play_video_iv=ImageView playback_btn_layout=LinearLayout qrcode_btn=ImageView rl_single_preview=View setting_btn_layout=LinearLayout text_p2p_status=TextView",
            "loadmorecount btn_load=Button",
            "localpicture_listitem img=ImageView playvideo=ImageView progressBar1=ProgressBar sum=TextView time=TextView zhang=TextView",
            "lu_app_update_view cancel_button=Button confirm_button=Button detail_textview=TextView progressbar=ProgressBar tip_textview=TextView title_textview=TextView tool_layout=LinearLayout update_progress_layout=LinearLayout",
            "main add_device_btn=Button device_list_layout=View imgAddDevice=ImageButton ipcammain=RelativeLayout listviewCamera=ListView no_device_notice_layout=View ptz_multi_screen=ImageButton title_textview=TextView",
            "matrix_code_wifi_config back=ImageButton generate_matrix_code_btn=Button matrix_code_iv=ImageView wifi_pwd_et=EditText wifi_pwd_show_chb=CheckBox wifi_ssid_et=EditText",
            "more_ptz_setting_cell ptz_setting_name=TextView",
            "more_setting_fragment_page account_textview=TextView header_imageview=ImageView listview=ListView",
            "msg_notice_fragment_page alarm_pic_download_progress_tv=TextView app_tv=TextView filter_date_layout=View filter_date_tv=TextView filter_devid_layout=View filter_devid_tv=TextView filter_type_tv=TextView listView1=ListView no_log=TextView",
            "msg_pupop_window_list_item settingImg=ImageView settingName=TextView",
            "nav_tab_layout ivIcon=ImageView tvTitle=TextView",
            "osd_list_item settingImg=ImageView settingName=TextView",
            "pictureactivity app_tv=TextView local_or_remote_btn_layout=View piclistview=ListView picture_download=View picture_download_btn=View picture_downloading=View picture_downloading_btn=View picture_phone=View picture_phone_btn=View picture_remote=View picture_remote_btn=View",
            "playback_timeaxis back=ImageButton bottom=RelativeLayout bottom_layout=View btn_left=Button btn_play=Button btn_right=Button center_calendar_lay=View cur_time_tv=TextView currenttime=TextView datetime_tv=TextView fl_playback=LinearLayout fullscreen_btn=ImageButton img_pause=ImageView land_listen_btn=ImageButton land_record_btn=ImageButton land_right_layout=View land_snap_btn=ImageButton layout_connect_prompt=LinearLayout linearLayout1=View listen_btn=ImageButton next_day_lay=View playback_img=object.p2pipcam.utils.LiveStreamVideoView playback_seekbar=SeekBar playback_title=TextView prev_day_lay=View record_btn=ImageButton settimg_iv=Button showimageview1=object.p2pipcam.utils.DragImageView showvideotimetf=TextView snapshot_btn=ImageButton sumtime=TextView time_axis_view_id=object.p2pipcam.utils.TimeAxisView top=RelativeLayout",
            "playbacktf back=ImageButton camviewer_pic_btn=Button disk_capacity_info_pb=ProgressBar disk_capacity_tv=TextView edit_date_begin=TextView edit_date_end=TextView edit_time_begin=TextView edit_time_end=TextView file_count_tv=TextView listview=ListView no_video=TextView search_btn=ImageButton storage_setting_btn=ImageButton tv_title=TextView up_dir_btn=Button",
            "pri_dialog @root=ViewGroup cancel_button=View confirm_button=View privacy_textview=TextView scrollView=View",
            "qrcodedialogview copy_id_btn=Button dialog_title=TextView ok=Button qrcode_img=ImageView share_qrcode_btn=Button",
            "r_add_osd_dialog_layout cancel_btn=Button del_osd_btn=View ok_btn=Button osd_content_et=EditText osd_content_lay=View setting_osd_type_cbb=com.dorsavik.s680.ComboBox show_osd_cb=CheckBox x_et=EditText y_et=EditText",
            "r_conneced_wifi_info_dialog_layout dhcp_cb=TextView dialog_title=TextView dns1_et=TextView dns2_et=TextView gateway_et=TextView ip_addr_et=TextView netmask_et=TextView wifi_cancel_btn=Button wifi_connect_btn=Button wifi_edit_encrypt=TextView",
            "r_devsettingdialogview cancel=View config_wifi_layout=View delete_camera_layout=View dialog_title=TextView modify_camera_layout=View more_camera_setting_layout=View",
            "r_okcanceldialogprogressview cancel=Button dialog_message=TextView ok=Button",
            "r_okcanceldialogview cancel=Button dialog_message=TextView dialog_title=TextView ok=Button",
            "r_okcanceldialogview_vertical cancel=Button dialog_message=TextView dialog_title=TextView ok=Button",
            "r_okcanceleditpwddialogview cancel=Button dev_show_passwd_cb=CheckBox dialog_inside_lay=View dialog_message=TextView dialog_outside_lay=View dialog_title=TextView new_pwd_confirm_et=EditText new_pwd_et=EditText ok=Button old_pwd_et=EditText",
            "r_okdialogview dialog_message=TextView dialog_title=TextView ok=Button",
            "r_wifi_setting_dialog_layout dhcp_cb=CheckBox dialog_title=TextView edit_layout=View edit_wifi_options_layout=View encrypt_layout=View gateway_et=TextView ip_addr_et=TextView netmask_et=TextView ssid_layout=View wifi_cancel_btn=Button wifi_cbox_show_pwd=CheckBox wifi_connect_btn=Button wifi_edit_encrypt=com.dorsavik.s680.ComboBox wifi_edit_pwd=EditText wifi_more_setting_cb=CheckBox wifi_pwd_layout=View wifi_ssid_et=TextView",
            "record_sign_layout @root=LinearLayout record_sign_iv=ImageView record_time_tv=TextView",
            "rectangle_list_popwindow @root=LinearLayout item_lv=ListView",
            "remote_file_list_item file_icon_id=ImageView file_info_id=TextView file_name_id=TextView",
            "ring_list_item ring_choose_iv=ImageView ring_filename_tv=TextView",
            "sc_config_iface back=ImageButton start_config=Button wifi_pwd_et=EditText wifi_pwd_show_chb=CheckBox wifi_ssid_et=EditText",
            "setting_alarm_trigger_op_activity alarm_audio_enable_cbx_btn=Button alarm_audio_lay=View alarm_pre_rec_time_lay=View alarm_rec_vid_push_setting_lay=View alarm_record_btn=Button alarm_record_lay=View alarm_record_length_lay=View alarm_snapshot_btn=Button alarm_snapshot_interval_lay=View alarm_snapshot_lay=View alarm_snapshot_num_lay=View alarm_snapshot_push_lay=View back=ImageButton btn_ok=Button cancel_btn=View ok=View play_alarm_audio_btn=Button pre_rec_len_lay=View pre_rec_len_ok=View pre_rec_len_sb=SeekBar pre_rec_len_tv=TextView press_to_record_alarm_audio_btn=Button rec_len_lay=View rec_len_ok=View rec_len_sb=SeekBar rec_len_tv=TextView restore_alarm_audio_btn=Button ring_lv=ListView snapshot_interval_lay=View snapshot_interval_ok=View snapshot_interval_sb=SeekBar snapshot_interval_tv=TextView snapshot_num_lay=View snapshot_num_ok=View snapshot_num_sb=SeekBar snapshot_num_tv=TextView",
            "setting_alarm_upload_setting_activity alarm_app_push_btn=Button alarm_ftp_push_btn=Button alarm_mail_push_btn=Button back=ImageButton btn_ok=Button cancel_btn=View ok=View sdcard_saved_btn=Button",
            "setting_audio andio_encode_lay=View andio_encode_tv=TextView audio_aec_enable_btn=Button audio_channel_lay=View audio_channel_tv=TextView audio_decode_lay=View audio_decode_tv=TextView audio_output_mute_btn=Button audio_output_vol_seek=SeekBar audio_sample_rate_lay=View audio_sample_rate_tv=TextView back_btn=ImageButton bitrate_sb=SeekBar bitrate_tv=TextView cancel=View input_mute_btn=Button input_vol_sb=SeekBar input_vol_tv=TextView ok_btn=Button output_vol_tv=TextView scrollView=ScrollView tv_camera_setting=TextView",
            "setting_cam_track back=ImageButton btn_ok=Button cancel_btn=View enable_cam_tracK_btn=Button save_configuration=View",
            "setting_ethernet back=ImageButton btn_ok=Button dhcp_cb=View dns1_et=EditText dns2_et=EditText gateway_et=EditText ip_addr_et=EditText netmask_et=EditText save_configuration=Button",
            "setting_img_sensor_cfg anti_flk_cb=CheckBox anti_flk_ok=Button anti_noise_auto_cb=CheckBox anti_noise_manual_cb=CheckBox anti_noise_ok=Button back=ImageButton btn_ok=Button chg_delay_time_et=EditText env_light_cbb=com.dorsavik.s680.ComboBox exposure_cbb=com.dorsavik.s680.ComboBox power_freq_cbb=com.dorsavik.s680.ComboBox sensor_chg_sensitivity_cbb=com.dorsavik.s680.ComboBox sensor_color_chg_cbb=com.dorsavik.s680.ComboBox sensor_color_time_to_chg_time_begin=TextView sensor_color_time_to_chg_time_end=TextView sensor_color_time_to_chg_type_cbb=com.dorsavik.s680.ComboBox setting_anti_noise_val_cbb=com.dorsavik.s680.ComboBox setting_color_chg_ok=Button setting_exposure_control_ok=Button setting_wdr_val_cbb=com.dorsavik.s680.ComboBox setting_white_balance_bg_manual_et=EditText setting_white_balance_rg_manual_et=EditText wdr_cb=CheckBox wdr_manual_cb=CheckBox wdr_ok=Button white_balance_auto_bg_max_cbb=com.dorsavik.s680.ComboBox white_balance_auto_rg_max_cbb=com.dorsavik.s680.ComboBox white_balance_mode_cbb=com.dorsavik.s680.ComboBox white_balance_ok=Button",
            "setting_mobile_network apn_auto_tv=TextView apn_content_et=EditText apn_pwd_et=EditText apn_switch_lay=View apn_user_et=EditText back=ImageButton btn_ok=Button cancel_btn=View manual_apn_lay=View mobile_dns1_tv=TextView mobile_dns2_tv=TextView mobile_gateway_tv=TextView mobile_ip_tv=TextView mobile_netmask_tv=TextView mobile_network_info_lay=View mobile_signal_strength_tv=TextView mobile_status_tv=TextView",
            "setting_network_strategy back=ImageButton btn_ok=Button cancel_btn=View current_network_tv=TextView first_priority_down_lay=View first_priority_tv=TextView force_change_to_ap_btn=Button force_chg_to_ap_lay=View route_to_wifi_ap_btn=Button route_to_wifi_ap_lay=View route_to_wired_network_btn=Button save_configuration=View second_priority_down_lay=View second_priority_tv=TextView second_priority_up_lay=View third_priority_tv=TextView third_priority_up_lay=View wifi_ap_when_no_network_btn=Button",
            "setting_osd add_osd_btn=ImageButton back=ImageButton btn_ok=Button osd_listview=ListView osd_setting_frame=AbsoluteLayout setting_osd_channel_cbb=com.dorsavik.s680.ComboBox setting_osd_default=Button show_osd_cb=CheckBox",
            "setting_osd_old back=ImageButton btn_ok=Button osd_dev_date=TextView osd_dev_date_disp_inversely_cb=CheckBox osd_dev_date_enable_cb=CheckBox osd_dev_date_x_et=EditText osd_dev_date_y_et=EditText osd_dev_name=TextView osd_dev_name_disp_inversely_cb=CheckBox osd_dev_name_enable_cb=CheckBox osd_dev_name_et=EditText osd_dev_name_x_et=EditText osd_dev_name_y_et=EditText osd_dev_rate=TextView osd_dev_rate_disp_inversely_cb=CheckBox osd_dev_rate_enable_cb=CheckBox osd_dev_rate_x_et=EditText osd_dev_rate_y_et=EditText osd_setting_frame=AbsoluteLayout setting_osd_channel_cbb=com.dorsavik.s680.ComboBox setting_osd_default=Button show_osd_cb=CheckBox",
            "setting_others auto_update=CheckBox back=ImageButton btn_update=Button current_firmware_version_tv=TextView dev_model_tv=TextView issysnew=ImageView new_firmware_version_tv=TextView service_sysver=RelativeLayout setting_upgrade_progress_tv=TextView update_progress=ProgressBar update_progress_layout=LinearLayout",
            "setting_time_duration_activity back=ImageButton btn_ok=Button cancel_btn=View custom_day_lay=View every_day_add_btn=View every_day_btn=View every_day_lay=View every_day_lv=ListView friday_add_btn=View friday_btn=View friday_lay=View friday_lv=ListView monday_add_btn=View monday_btn=View monday_lay=View monday_lv=ListView ok=View saturday_add_btn=View saturday_btn=View saturday_lay=View saturday_lv=ListView sunday_add_btn=View sunday_btn=View sunday_lay=View sunday_lv=ListView thursday_add_btn=View thursday_btn=View thursday_lay=View thursday_lv=ListView tuesday_add_btn=View tuesday_btn=View tuesday_lay=View tuesday_lv=ListView wednesday_add_btn=View wednesday_btn=View wednesday_lay=View wednesday_lv=ListView",
            "setting_user_layout back=ImageButton cancel_btn=Button del_btn=Button dev_uuid=TextView edit_dev_name_tv=TextView edit_pwd_et=TextView ok_btn=Button reboot_btn=Button restore_copy_factory_settings_btn=Button textview_add_camera=TextView",
            "settingalarm alarm_area_channel=com.dorsavik.s680.ComboBox alarm_area_selection_btn=View alarm_cbx_move_btn=Button alarm_more_detail_btn=Button alarm_more_detail_lay=View alarm_ok=Button alarm_one_click_btn=Button alarm_one_click_disable_btn=View alarm_setting_lay=View alarm_time_setting_lay=View alerm_cancel=ImageButton alerm_img_sensitive_drop=ImageView alerm_tv_sensitivity=TextView cancel_btn=Button trigger_op_lay=View tv_camera_setting=TextView",
            "settingsdcard back=ImageButton btn_format=Button cancel_btn=Button capacity_imgview=ImageView cbx_coverage=CheckBox cbx_record_time=CheckBox edit_record_length=EditText ok=Button rec_time_tv=TextView record_duration_cb=com.dorsavik.s680.ComboBox record_mode_cb=com.dorsavik.s680.ComboBox record_time_lay=View record_time_listview=ListView remote_video_record_enable_cb=CheckBox resl_tv=TextView sd_used_percentage_tv=TextView sdcard_more_setting_cb=CheckBox sdcard_status_tv=TextView stream_channel_cb=com.dorsavik.s680.ComboBox tv_sd_remain=TextView tv_sd_total=TextView",
            "settingwifi tv_camera_setting=TextView wifi_add_layout=View wifi_ap_setting_layout=View wifi_back=ImageButton wifi_cbox_show_pwd=CheckBox wifi_listview=ListView wifi_ok=Button wifi_saved_listview=ListView wifi_search_layout=View",
            "settingwifi_ap ap_ssid_et=EditText cancel=View hide_ap_btn=View ok_btn=View pwd_et=EditText show_pwd_btn=View wifi_back=ImageButton wifi_ok=Button",
            "showlocalpicgrid back=Button del_bottom_layout=LinearLayout delete=Button edit=Button gridView1=GridView localpic_tv_nopic=TextView selectall=Button selectreverse=Button share_video=Button tv_select_sum=TextView tv_time=TextView",
            "showlocalpicgrid_griditem del_hook=ImageView download_progress_tv=TextView imageView1=ImageView locVidTimeShow=TextView playvideo=ImageView tvbadfileflag=TextView",
            "sliding_menu_list_item ItemArrowImg=ImageView ItemIcon=ImageView settingName=TextView",
            "view_lu_album_action_bar back_button=ImageButton cancel_button=Button download_segment_btn=com.dorsavik.s680.LocalAlbum.LuAlbumSegmentBtn edit_button=Button picture_segment_btn=com.dorsavik.s680.LocalAlbum.LuAlbumSegmentBtn select_button=Button video_segment_btn=com.dorsavik.s680.LocalAlbum.LuAlbumSegmentBtn",
            "view_lu_album_gird_header title_textview=TextView",
            "view_lu_album_gird_item duration_textview=TextView filetime_textview=TextView preview_imageview=ImageView select_imageview=ImageView video_flag_imageview=ImageView",
            "view_lu_album_segment_btn bottom_line_view=View title_textview=TextView",
            "view_lu_album_tool delete_btn=com.dorsavik.s680.LocalAlbum.LuLinearLayoutButton download_btn=com.dorsavik.s680.LocalAlbum.LuLinearLayoutButton share_btn=com.dorsavik.s680.LocalAlbum.LuLinearLayoutButton",
            "view_lu_config_wifi_textedit righticon_imageview=ImageView ssid_edittext=EditText",
            "view_lu_dev_messsage_item filename_textview=TextView filetime_textview=TextView preview_imageview=ImageView select_imageview=ImageView",
            "view_lu_empty_view imageview=ImageView title_textview=TextView",
            "view_lu_general_listview_item arrow_imageview=ImageView bottom_splitline_view=View detail_textview=TextView icon_imageview=ImageView title_textview=TextView",
            "view_lu_image_setting bright_seekbar=SeekBar bright_value_textview=TextView contrast_seekbar=SeekBar contrast_value_textview=TextView h_flip_layout=View resetdefault_btn=View saturation_seekbar=SeekBar saturation_value_textview=TextView sharp_seekbar=SeekBar sharp_value_textview=TextView v_flip_layout=View",
            "view_lu_land_ptz_control down_mask_img_view=ImageView left_mask_img_view=ImageView ptz_down_btn=ImageButton ptz_left_btn=ImageButton ptz_right_btn=ImageButton ptz_up_btn=ImageButton right_mask_img_view=ImageView top_mask_img_view=ImageView",
            "view_lu_land_ptz_zoom zoom_in_btn=ImageButton zoom_out_btn=ImageButton",
            "view_lu_linearlayout_button left_imageview=ImageView right_imageview=ImageView title_textview=TextView",
            "view_lu_listview_split_item",
            "view_lu_night_mode auto_mode_btn=Button color_mode_btn=Button infrared_mode_btn=Button",
            "view_lu_night_mode_land auto_mode_btn=Button color_mode_btn=Button infrared_mode_btn=Button",
            "view_lu_ptz_control down_mask_img_view=ImageView h_cruise_btn=ImageButton left_mask_img_view=ImageView ptz_down_btn=ImageButton ptz_left_btn=ImageButton ptz_right_btn=ImageButton ptz_up_btn=ImageButton right_mask_img_view=ImageView top_mask_img_view=ImageView v_cruise_btn=ImageButton zoom_in_btn=ImageButton zoom_out_btn=ImageButton",
            "view_lu_switcher_listview_item bottom_splitline_view=View detail_textview=TextView icon_imageview=ImageView switcher_imageview=ImageView title_textview=TextView",
            "wifi_detail_activity back=ImageButton cancel_btn=Button chg_pwd_btn=View del_btn=View dhcp_lay=View dhcp_tv=TextView gateway_lay=View ip_addr_lay=View netmask_lay=View ok_btn=Button static_ip_lay=View tv_wifi_setting=TextView wifi_dns1_et=EditText wifi_dns2_et=EditText wifi_gateway_et=EditText wifi_gateway_tv=TextView wifi_ip_et=EditText wifi_ip_tv=TextView wifi_netmask_et=EditText wifi_netmask_tv=TextView wifi_safe_tv=TextView wifi_status_lay=View wifi_strength_tv=TextView",
    };

    /**
     * Runs every LOOKUPS line against one themed context. Inflation errors, missing views and
     * views of the wrong class are collected as faults. An unknown id name or an unloadable class
     * name instead throws out of the method and ends the test at once, before the report is built.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // @Config gives a plain Application rather than the manifest's application class, so the
        // app's own application startup does not run here. Wrapping it with R.style.AppTheme gives
        // the inflater the theme that the layouts' theme attributes and themed widgets resolve
        // against.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // One readable fault per entry, always prefixed with the layout name, for example
        // "alarmlog: no view share".
        List<String> failures = new ArrayList<>();
        // Every line is processed even after earlier faults, so the final report covers all
        // layouts instead of stopping at the first broken one.
        for (String line : LOOKUPS) {
            // Entries must be separated by single spaces, and each entry after the first must hold
            // an '='. A line that is only a layout name, such as view_lu_listview_split_item,
            // gives parts of length 1 and so only checks that the layout inflates.
            String[] parts = line.split(" ");
            // The first token names a field of R.layout, for example "activity_login" for
            // R.layout.activity_login, and prefixes every fault this line produces.
            String name = parts[0];
            View root;
            // Throwable is caught, not just Exception, so errors such as a custom view class that
            // fails to load while inflating are recorded against this layout instead of ending the
            // run.
            try {
                // An unknown layout name makes getField throw NoSuchFieldException, which is
                // recorded below. The throwaway FrameLayout parent lets the inflater build layout
                // params for the root from its layout_width and layout_height. With attachToRoot
                // false, inflate returns the layout's own root rather than the parent.
                root = LayoutInflater.from(ctx).inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(ctx), false);
                // Runs, while still inside the try, the work the inflated views posted to the main
                // looper. A throw from that work is then charged to this layout, not carried into
                // a later one or left unrun.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                // Stores the throwable's toString, its class name and message, after the layout
                // name.
                failures.add(name + ": " + e);
                // root was never assigned, so the id checks for this layout are skipped and the
                // loop moves to the next line.
                continue;
            }
            // Index 0 is the layout name, so the id=class pairs start at 1.
            for (int i = 1; i < parts.length; i++) {
                // Splits at the first '='. For
                // "view_pager=object.p2pipcam.customComponent.ExtendedViewPager", id is
                // "view_pager".
                String id = parts[i].substring(0, parts[i].indexOf('='));
                // Everything after the '=' is the type. Short names like "EditText" are resolved
                // by viewClass, and qualified ones are loaded as written.
                String type = parts[i].substring(parts[i].indexOf('=') + 1);
                // Null when findViewById finds nothing, which is reported as a missing view below.
                View view;
                // "@root" checks the inflated root itself rather than a descendant. For example,
                // alarm_preset_text_view_item's root must be a TextView.
                if (id.equals("@root")) {
                    view = root;
                } else {
                    // Ids prefixed "android:" lose those 8 characters and are read from the
                    // platform's android.R.id, so "android:tabhost" looks up android.R.id.tabhost;
                    // all other ids are read from the app's R.id. getField on a name that does not
                    // exist throws NoSuchFieldException, which is not caught here. findViewById
                    // searches the root and its descendants and returns null when none has the id.
                    view = root.findViewById(id.startsWith("android:")
                            ? android.R.id.class.getField(id.substring(8)).getInt(null)
                            : R.id.class.getField(id).getInt(null));
                }
                // A missing id is a fault of its own, and the class check is not attempted for it.
                if (view == null) {
                    // For example, if activity_login had no view with id bt_login, this adds
                    // "activity_login: no view bt_login".
                    failures.add(name + ": no view " + id);
                } else if (!viewClass(type).isInstance(view)) {
                    // isInstance accepts subclasses, so a Button passes an entry of TextView or
                    // View. Only a view that is neither the listed class nor a subclass of it
                    // fails. The message names the actual runtime class beside the expected one so
                    // the mismatch is visible directly.
                    failures.add(name + ": " + id + " is a " + view.getClass().getName() + ", the code casts it to " + type);
                }
            }
        }
        // The message leads with the number of layouts checked and the number of faults, then
        // lists the faults one per line. With an empty list the assertion passes and the message
        // is never shown.
        assertTrue(LOOKUPS.length + " layouts; " + failures.size() + " faults:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Turns a LOOKUPS type into a Class: qualified names load as given, and the rest are searched
     * in three platform packages. A name it cannot load ends in ClassNotFoundException, which
     * reaches the test method and aborts it instead of joining the fault list.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        // A dot marks a fully qualified name, such as com.dorsavik.s680.ComboBox, which is loaded
        // directly.
        if (name.contains(".")) {
            // The one-argument Class.forName also initializes the class, so an error in a view
            // class's static setup surfaces here.
            return Class.forName(name);
        }
        // ViewGroup is answered here without the package search.
        if (name.equals("ViewGroup")) {
            return android.view.ViewGroup.class;
        }
        // Packages are tried in order and the first hit wins. "View" fails as android.widget.View
        // and loads as android.view.View, while "WebView" fails in the first two and loads from
        // android.webkit.
        for (String pkg : new String[] {"android.widget.", "android.view.", "android.webkit."}) {
            // Only ClassNotFoundException moves on to the next package; any other error leaves the
            // method.
            try {
                // Prefixes the short name, for example "android.widget." plus "Button" gives
                // android.widget.Button.
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // Reached only when none of the three packages holds the short name; the exception carries
        // that name unchanged.
        throw new ClassNotFoundException(name);
    }
}

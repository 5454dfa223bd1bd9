/*
 * String constants used as event identifiers, grouped by where playback comes from. The groups are
 * AirPlay receive, DLNA controller send, DLNA renderer receive, local media store, folder
 * browsing, DLNA server and online. Each group has one constant for video, one for image and one
 * for audio. Only the string values are emitted, so renaming a constant is harmless, but editing a
 * value changes the identifier that is recorded.
 */
package com.telvalia.V;

public class UMEventDefine {

	// AirPlay
	public static final String Event_Airplay_Recv_Play_Video = "event_airplay_recv_play_video";
	public static final String Event_Airplay_Recv_Play_Image = "event_airplay_recv_play_image";
	public static final String Event_Airplay_Recv_Play_Audio = "event_airplay_recv_play_audio";

	// dlna dmc
	public static final String Event_DLNA_DMC_Send_Play_Video = "event_dlan_dmc_send_play_video";
	/**
	 * Values in the three DLNA groups use the spelling "dlan" while the constant names say DLNA.
	 * Anything that matches on the value must use that exact text.
	 */
	public static final String Event_DLNA_DMC_Send_Play_Image = "event_dlan_dmc_send_play_image";
	public static final String Event_DLNA_DMC_Send_Play_Audio = "event_dlan_dmc_send_play_audio";

	// dlna dmr
	public static final String Event_DLNA_DMR_Recv_Play_Video = "event_dlan_dmr_recv_play_video";
	public static final String Event_DLNA_DMR_Recv_Play_Image = "event_dlan_dmr_recv_play_image";
	public static final String Event_DLNA_DMR_Recv_Play_Audio = "event_dlan_dmr_recv_play_audio";

	// local
	public static final String Event_Play_Local_MediaStore_Video = "event_play_local_mediastore_video";
	public static final String Event_Play_Local_MediaStore_Image = "event_play_local_mediastore_image";
	public static final String Event_Play_Local_MediaStore_Audio = "event_play_local_mediastore_audio";

	// file explorer
	public static final String Event_Play_Local_Folder_Video = "event_play_local_folder_video";
	public static final String Event_Play_Local_Folder_Image = "event_play_local_folder_image";
	public static final String Event_Play_Local_Folder_Audio = "event_play_local_folder_audio";
	
	// DLNA DMS
	public static final String Event_Play_DMS_Video = "event_play_dms_video";
	public static final String Event_Play_DMS_Image = "event_play_dms_image";
	public static final String Event_Play_DMS_Audio = "event_play_dms_audio";

	// OnLine
	public static final String Event_Play_OnLine_Video = "event_play_online_video";
	/**
	 * This value keeps a capital L, unlike its video and audio siblings. String comparison is case
	 * sensitive, so it must be matched exactly as written.
	 */
	public static final String Event_Play_OnLine_Image = "event_play_onLine_image";
	public static final String Event_Play_OnLine_Audio = "event_play_online_audio";

}

/*
 * Declares which media the renderer accepts by filling the inherited sinkProtocolInfo list in the
 * constructor. It adds two HTTP GET entries with DLNA profile flags, one for MP3 audio and one for
 * MPEG-1 video. It then adds one generic entry for each row of MimeMap.MIME_MapTable.
 */
package com.telvalia.V.dlna.dmr;

import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.seamless.util.MimeType;

public class ImpConnectionManagerService extends ConnectionManagerService {
    public static final String audioType[] = {
            "mpeg", "mp4", "avi", "flv", "x-wav", "arm", "arm-wb", "x-ms-wma",
            "ogg", "aac", "x-matroska", "midi", "sp-midi", "imelody", "x-mpegurl", "x-scpls"};

    public static final String videoType[] = {"mpeg", "mp4", "3gpp", "avi", "3gpp2",
            "x-matroska", "mp2ts", "x-ms-wmv", "x-ms-asf"};

    public static final String imageType[] = {"jpeg", "gif", "png", "x-ms-bmp", "vnd.wap.wbmp"};

    public ImpConnectionManagerService() {
        super();

        // DLNA.ORG_PN: profile name, DLNA.ORG_OP: seek support flags, DLNA.ORG_CI: conversion indicator
        sinkProtocolInfo.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));
        sinkProtocolInfo.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "video/mpeg", "DLNA.ORG_PN=MPEG1;DLNA.ORG_OP=01;DLNA.ORG_CI=0"));

        for (int i = 0; i < MimeMap.MIME_MapTable.length; i++) {
            // Each row's second column must be a type/subtype string. "video/mp4" becomes
            // MimeType("video", "mp4"), while a value without a slash makes type[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] type = MimeMap.MIME_MapTable[i][1].split("/");
            sinkProtocolInfo.add(new ProtocolInfo(new MimeType(type[0], type[1])));
        }
    }
}

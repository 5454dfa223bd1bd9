/*
 * Serves the UPnP RenderingControl actions for one instance and the Master channel by reading and
 * writing volume on the shared IPlayer. setMute never calls the player's mute; it expresses mute
 * as volume 0, and volumeBeforeMute keeps the level to bring back. Every get and set first reloads
 * storedVolume from the player, then queues Volume and, where needed, Mute into this service's
 * LastChange, which the constructor also hands to the player.
 */
package com.telvalia.V.dlna.dmr;

import com.telvalia.V.utils.Log;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.RenderingControlException;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelMute;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class ImpRenderingControlPoint extends AbstractAudioRenderingControl {
    
	private final Log log=new Log(this.getClass());
	/**
	 * Scratch copy of the player's volume, overwritten at the start of each get and set method
	 * before it is compared or evented.
	 */
	long storedVolume = 0;
	/**
	 * Level just before the volume last fell from non-zero to 0, written by setMute and setVolume.
	 * It starts at 0, so an unmute before any mute sets the volume to 0 again.
	 */
	private long volumeBeforeMute = 0;
    private final IPlayer player;

    public ImpRenderingControlPoint(IPlayer mPlayer) {
    	player = mPlayer;
        // Hand the LastChange of this service to the player
    	player.setRendererControlLastChange(getLastChange());
    }

    @Override
    public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
    	// A query also refreshes what subscribers get: volume on the named channel and mute on
    	// Master, both read from the player. The return value comes from a second player.getMute()
    	// call.
    	storedVolume = player.getVolume();        
    	getLastChange().setEventedValue(
            getDefaultInstanceID(),
            new RenderingControlVariable.Volume(
                new ChannelVolume(getChannel(channelName), (int) storedVolume)
            ),
            new RenderingControlVariable.Mute(
                new ChannelMute(Channel.Master, player.getMute())
            )
        );
        return player.getMute();
    }

    @Override
    public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
    	storedVolume = player.getVolume();  
        // Mute is carried by the volume level: muting a non-zero volume sets it to 0, unmuting
        // restores the level it had before it last went to 0. A call that would not change
        // whether the volume is zero does nothing.
        if (desiredMute && storedVolume>0) {
        	volumeBeforeMute = storedVolume;
        	// Going through setVolume keeps the player change and the Mute event in one place.
        	setVolume(instanceId,channelName,new UnsignedIntegerTwoBytes(0));
        } else if (!desiredMute && storedVolume==0)
        	setVolume(instanceId,channelName,new UnsignedIntegerTwoBytes(volumeBeforeMute));
    }

    @Override
    public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
    	storedVolume = player.getVolume();
    	UnsignedIntegerTwoBytes tb=new UnsignedIntegerTwoBytes(storedVolume);
    	getLastChange().setEventedValue(
                getDefaultInstanceID(),
                new RenderingControlVariable.Volume(
                    new ChannelVolume(getChannel(channelName), (int) storedVolume)
                ),
                new RenderingControlVariable.Mute(
                    new ChannelMute(Channel.Master, player.getMute())
                )
            );
    	return tb;
    }

    @Override
    public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
    	// The old level must be read before player.setVolume changes it, because the checks below
    	// compare old against new.
    	storedVolume = player.getVolume();
        long newVolume = desiredVolume.getValue();
    	player.setVolume(desiredVolume.getValue());
        // If a situation where either side gets zero from non-zero (or viceversa) set mute appropriately
        ChannelMute switchedMute = null;
        if (storedVolume > 0 && newVolume == 0)
            volumeBeforeMute = storedVolume;
        // Mute is evented only when the level crosses zero. For example, 30 to 0 stores 30 and
        // events mute true, 0 to 25 events mute false, and 30 to 40 leaves switchedMute null so
        // only Volume is queued.
        if ((storedVolume == 0 && newVolume >0) || (storedVolume > 0 && newVolume == 0))
        	switchedMute = new ChannelMute(Channel.Master, (storedVolume > 0 && newVolume == 0));

        // The requested value is evented without rereading the player, and the (int) cast of a
        // two-byte unsigned value cannot overflow.
        getLastChange().setEventedValue(
                getDefaultInstanceID(),
                new RenderingControlVariable.Volume(
                    new ChannelVolume(getChannel(channelName), (int) newVolume)
                ),
                switchedMute != null ? new RenderingControlVariable.Mute(switchedMute) : null);
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[]{Channel.Master};
    }    
}

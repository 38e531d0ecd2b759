<jcl>
<form title="Sound" valign="top">
<p>Players of the phone.</p>
<a href="#1">Play the beep that comes with the client</a>
<a href="#2">Play a stream the phone cannot play</a>
<lsk/>
</form>
<media title="Beep" url="/client/beep.wav" format="audio/x-wav" closePlayer="false"/>
<media title="Stream" url="rtsp://stand-in/stream"/>
</jcl>

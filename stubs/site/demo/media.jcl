<jcl>
<form title="Camera" valign="top">
<p>Take a photo; it is posted to the server as the body of the form.</p>
<a href="#1">Open the camera</a>
<lsk/>
</form>
<media photoCmd="Snap" format="image/png"/>
<submit path="/demo/media/upload" progresstext="Sending the photo...">
<data id="kind" value="photo"/>
</submit>
</jcl>

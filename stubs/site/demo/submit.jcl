<jcl>
<form title="Form post" valign="top">
<input id="name" label="Name" value="" len="20"/>
<select id="drink" label="Drink" type="4">
<option value="tea">Tea</option>
<option value="coffee">Coffee</option>
</select>
<textarea id="comment" label="Comment" flags="1"></textarea>
<button id="send">Send</button>
</form>
<submit path="/demo/submit/result" progresstext="Sending the form...">
<data id="source" value="standin-site"/>
<data id="form" value="submit-demo"/>
</submit>
</jcl>

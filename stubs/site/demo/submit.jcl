<jcl>
<form title="Form post" valign="top">
<input id="name" label="Name" value="" len="20"/>
<select id="drink" label="Drink" type="4" flags="8">
<option value="tea">Tea</option>
<option value="coffee">Coffee</option>
</select>
<textarea id="comment" label="Comment" flags="1"></textarea>
<input id="nick" label="Nickname (kept)" len="12" flags="9"/>
<select id="remember" label="Keep the e-mail" type="2" flags="1">
<option value="true">Keep it</option>
</select>
<input id="email" label="E-mail" len="30" flags="9" askSaveId="remember"/>
<button id="send">Send</button>
<lsk/>
</form>
<submit path="/demo/submit/result" progresstext="Sending the form...">
<data id="source" value="standin-site"/>
<data id="form" value="submit-demo"/>
</submit>
</jcl>

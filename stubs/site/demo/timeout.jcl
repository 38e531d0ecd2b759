<jcl timeout="5" followup="/navigation/init/qeep">
<form title="Timeout" valign="top">
<p>In 5 seconds this page follows up to the start page.</p>
<a href="/navigation/init/qeep">Go now</a>
</form>
</jcl>

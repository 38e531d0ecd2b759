<jcl>
<prop n="network.timeout" v="10000" t="false"/>
<form title="Property" valign="top">
<p>This page set the property network.timeout to 10000 for this session: an answer that does not come within 10 seconds ends the session.</p>
<a href="/navigation/init/qeep">Start page</a>
</form>
</jcl>

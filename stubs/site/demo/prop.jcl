<jcl>
<prop n="standin.visited" v="true" t="false"/>
<form title="Property" valign="top">
<p>This page set the property standin.visited to true.</p>
<a href="/navigation/init/qeep">Start page</a>
</form>
</jcl>

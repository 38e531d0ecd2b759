<jcl>
<form title="Sub-pages" valign="top">
<p>This document holds three forms: this one and two sub-pages.</p>
<a href="#first">First sub-page (by id)</a>
<a href="#2">Second sub-page (by number)</a>
<lsk/>
</form>
<form id="first" title="First sub-page" valign="top">
<p>The first sub-page, id "first".</p>
<a href="#second">On to the second sub-page</a>
<a href="#0">Back to the main form</a>
<lsk/>
</form>
<form id="second" title="Second sub-page" valign="top">
<p>The second sub-page, id "second", number 2.</p>
<a href="#first">To the first sub-page</a>
<a href="/navigation/init/qeep">Start page</a>
<lsk/>
</form>
</jcl>

<jcl>
<form title="Images" icon="icon.png" bg="photo.png" symbol="symbols.png" valign="top">
<p>A PNG:</p>
<img src="photo.png"/>
<p>An animated GIF of 3 frames:</p>
<img src="anim.gif"/>
<p>A PNG the client keeps (cache tag v1):</p>
<img src="/demo/photo.png" w="32" cache="v1"/>
<a href="/demo/images" img="symbols.png#4,5/15">A link with a tile of the symbol strip</a>
<select id="pick" label="Choices drawn with the symbol strip" type="1">
<option>One</option>
<option>Two</option>
</select>
<a href="/navigation/init/qeep">Start page</a>
</form>
</jcl>

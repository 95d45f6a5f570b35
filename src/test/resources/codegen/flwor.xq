for $x in //a[@n > 1] return <r n="{$x/@n}">{string($x)}</r>
